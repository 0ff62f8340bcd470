/*
 * Counts a pupil's evaluations, with a nullable average, class and year.
 */
package com.dortarel.edumanage.data.repository

data class StudentPortalStats(
    val totalEvaluations: Int,
    val averageGrade: Double?,
    val className: String,
    val year: String
)
