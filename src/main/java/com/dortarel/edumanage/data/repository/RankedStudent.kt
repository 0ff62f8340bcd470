/*
 * Pairs a student's rank and identity with their average, note count and an optional, nullable
 * percentage.
 */
package com.dortarel.edumanage.data.repository

data class RankedStudent(
    val rank: Int,
    val matricule: String,
    val fullName: String,
    val average: Double,
    val noteCount: Int,
    val percentage: Double?,
)
