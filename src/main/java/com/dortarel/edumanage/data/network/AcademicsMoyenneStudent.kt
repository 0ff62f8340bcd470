/*
 * Holds one student's academic totals plus a list of per-course entries, for kotlinx
 * serialization.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when a key is absent from the input.
 */
@Serializable
data class AcademicsMoyenneStudent(
    val idinscription: Int = 0,
    val matricule: String = "",
    val fullName: String = "",
    val totalPts: Double = 0.0,
    val pourc: Double = 0.0,
    val rang: Int = 0,
    val courses: List<AcademicsMoyenneCourse> = emptyList()
)
