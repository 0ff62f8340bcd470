/*
 * Decodes a room list and the entry_open flag; absent keys yield an empty list and false.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EvaluatorRooms(
    val rooms: List<EvaluatorRoom> = emptyList(),
    @SerialName("entry_open") val entryOpen: Boolean = false,
)
