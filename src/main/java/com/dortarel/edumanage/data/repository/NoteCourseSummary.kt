/*
 * Pairs a TeachingSlot with evaluated and totalStudents counts and a maxCote.
 */
package com.dortarel.edumanage.data.repository

data class NoteCourseSummary(
    val slot: TeachingSlot,
    val evaluated: Int,
    val totalStudents: Int,
    val maxCote: Double
)
