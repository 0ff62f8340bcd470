/*
 * Counts a teacher's evaluations, courses and students, with a nullable average grade.
 */
package com.dortarel.edumanage.data.repository

data class TeacherPortalStats(
    val totalEvaluations: Int,
    val courseCount: Int,
    val studentCount: Int,
    val averageGrade: Double?
)
