package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/** Historique présence — une ligne. */
@Serializable
data class StaffPresenceLine(
    val date: String = "",
    val statut: String = "",
    val arrivee: String = "",
    val sortie: String = "",
    val motif: String = "",
)
