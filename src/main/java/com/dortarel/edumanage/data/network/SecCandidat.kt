/*
 * Holds one candidate's record as a data class that kotlinx.serialization can encode and decode,
 * with plain string, integer and nullable decimal fields.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding fills in any missing field: id becomes 0, strings
 * become empty, statut becomes "inscrit" and pourcentage becomes null.
 */
@Serializable
data class SecCandidat(
    val id: Int = 0,
    val matricule: String = "",
    val nom: String = "",
    val sexe: String = "",
    val dateNaissance: String = "",
    val salle: String = "",
    val numeroCandidat: String = "",
    val centre: String = "",
    val statut: String = "inscrit",
    val pourcentage: Double? = null,
    val ecoleOrientation: String = "",
    val dateOrientation: String = "",
    val observations: String = ""
)
