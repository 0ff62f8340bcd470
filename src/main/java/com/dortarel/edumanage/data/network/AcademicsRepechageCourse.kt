/*
 * Decodes a course's code, name and pct; absent keys become empty strings or zero.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class AcademicsRepechageCourse(
    val codeCours: String = "",
    val nomCours: String = "",
    val pct: Double = 0.0,
)
