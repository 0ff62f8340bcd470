package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * What the teacher is allowed to do and which classes/subjects are attributed for a school year.
 *
 * Every field falls back to an empty/neutral default when absent from the payload.
 */
@Serializable
data class TeacherAttributions(
    /** Selected school year. */
    val year: String = "",

    /** Per-capability flags, keyed by permission name. */
    val permissions: Map<String, Boolean> = emptyMap(),

    /** Every class the teacher is attributed. */
    val rooms: List<TaRoom> = emptyList(),

    /** Enrolled class. */
    val room: TaRoom? = null,

    /** Subjects taught in that class. */
    val courses: List<TaCourse> = emptyList(),

    /** Every distinct subject across the attributed classes. */
    @SerialName("room_courses") val roomCourses: List<TaCourse> = emptyList(),

    /** Offered-subject catalogue for that class/year. */
    val offered: List<TaOffered> = emptyList(),

    /** Whether the teacher can record teaching hours. */
    @SerialName("hours_supported") val hoursSupported: Boolean = false,

    /** Hours log planning sheet (relative to the portal root). */
    @SerialName("planning_url") val planningUrl: String = "portal_personnel/horaire.php",

    /** Done flag for the selected year. */
    val done: Boolean = false,

    /** Server-side status / warning. */
    val message: String = "",

    /** Optional preview information. */
    val preview: TaPreview? = null,
) {
    /** True when [capability] is granted for the selected year. */
    fun can(capability: String): Boolean = permissions[capability] == true
}
