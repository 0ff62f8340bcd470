/*
 * Models a kotlinx-serialization response whose properties all have defaults, so partial JSON
 * still decodes.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Absent keys decode to empty text, 0.0, an empty list, or a null message.
 */
@Serializable
data class AcademicsMoyennesResponse(
    val classe: String = "",
    val annee: String = "",
    val periode: String = "",
    val maxGlobal: Double = 0.0,
    val students: List<AcademicsMoyenneStudent> = emptyList(),
    val message: String? = null,
)
