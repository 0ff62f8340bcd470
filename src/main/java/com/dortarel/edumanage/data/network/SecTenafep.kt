/*
 * Serializable result holding the annee, lists of finalistes and candidats, and inscrits, admis,
 * recales and listeAttente counts, plus a message.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a decoded payload missing any key yields an empty string, empty
 * list or zero count instead of failing.
 */
@Serializable
data class SecTenafep(
    val annee: String = "",
    val annees: List<String> = emptyList(),
    val finalistes: List<SecFinaliste> = emptyList(),
    val candidats: List<SecCandidat> = emptyList(),
    val inscrits: Int = 0,
    val admis: Int = 0,
    val recales: Int = 0,
    val listeAttente: Int = 0,
    val message: String = ""
)
