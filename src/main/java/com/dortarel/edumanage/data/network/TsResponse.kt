/*
 * Holds one decoded network reply with rooms, students, a single profile and course notes.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Keys missing from the payload decode to these defaults.
 */
@Serializable
data class TsResponse(
    val ok: Boolean = false,
    val year: String = "",
    val message: String = "",
    val rooms: List<TsRoom> = emptyList(),
    val students: List<TsStudent> = emptyList(),
    val student: TsProfile? = null,
    val notes: List<TsCourseNotes> = emptyList(),
)
