/*
 * Models one course decoded with kotlinx.serialization.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys take the defaults: zero, empty, false, or null hours; the room_code key fills
 * roomCode.
 */
@Serializable
data class TaCourse(
    val id: Int = 0,
    val name: String = "",
    val code: String = "",
    val room: String = "",
    @SerialName("room_code") val roomCode: String = "",
    val section: String = "",
    val max: Double = 0.0,
    val exam: Boolean = false,
    val hours: Int? = null,
    val editable: Boolean = false,
)
