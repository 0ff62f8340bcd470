package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One pending reservation of the reader: the library situation lists it and cancels it by its
 * resa_id. Absent keys fall back to the defaults.
 */
@Serializable
data class LibReservation(
    @SerialName("resa_id") val resaId: Int = 0,
    val titre: String = "",
    @SerialName("reserve_le") val reserveLe: String = "",
    val statut: String = "",
)
