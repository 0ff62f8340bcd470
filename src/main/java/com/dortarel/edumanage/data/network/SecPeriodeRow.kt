package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Ligne période avec id.
 */
@Serializable
data class SecPeriodeRow(
    val id: Int = 0,
    val numero: Int = 0,
    val code: String = "",
    val libelle: String = "",
    val active: Boolean = false,
    val dateDebut: String = "",
    val dateFin: String = "",
    val annee: String = ""
)
