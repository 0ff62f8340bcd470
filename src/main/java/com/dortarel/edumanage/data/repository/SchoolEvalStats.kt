/*
 * Bundles a year's class and student counts with nullable school and per-class averages.
 */
package com.dortarel.edumanage.data.repository

data class SchoolEvalStats(
    val year: String,
    val classCount: Int,
    val studentCount: Int,
    val evaluatedStudents: Int,
    val schoolAverage: Double?,
    val classAverages: List<Pair<ClassOption, Double?>>
)
