/*
 * Holds one room's course count and its students' progress entries for kotlinx.serialization
 * decoding.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so input missing a key still decodes, to an empty value or zero.
 */
@Serializable data class EvaluatorRoomDetail(
    val room: String = "",
    val courses: Int = 0,
    /** Progress entries of the students in the room. */
    val students: List<EvaluatorPupilProgress> = emptyList()
)
