/*
 * Serializable section nesting its SecProgNiveau levels; every field defaults, so decoding
 * tolerates absent keys.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class SecProgSection(
    val id: Int = 0,
    val libelle: String = "",
    val type: String = "",
    val couleur: String = "",
    val niveaux: List<SecProgNiveau> = emptyList()
)
