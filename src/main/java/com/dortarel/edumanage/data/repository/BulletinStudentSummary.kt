/*
 * Pairs a student with their note count and an average, which may be null.
 */
package com.dortarel.edumanage.data.repository

data class BulletinStudentSummary(
    val student: Student,
    val noteCount: Int,
    val average: Double?
)
