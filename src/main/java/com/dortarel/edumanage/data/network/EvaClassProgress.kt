/*
 * Holds per-room entry counts decoded from JSON; each count is zero when its key is missing.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only completeStudents is read from a differently named JSON key, complete_students.
 */
@Serializable
data class EvaClassProgress(
    val room: String = "",
    val students: Int = 0,
    val courses: Int = 0,
    val total: Int = 0,
    val entered: Int = 0,
    val percent: Int = 0,
    @SerialName("complete_students") val completeStudents: Int = 0,
)
