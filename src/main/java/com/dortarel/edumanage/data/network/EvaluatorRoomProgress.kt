/*
 * Decodes one room's progress counts; absent fields fall back to an empty string or zero.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class EvaluatorRoomProgress(
    val room: String = "",
    val students: Int = 0,
    val total: Int = 0,
    val entered: Int = 0,
    val percent: Int = 0,
)
