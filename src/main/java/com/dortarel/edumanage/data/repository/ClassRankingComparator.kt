/*
 * Ranks students highest first by percentage, falling back to average when percentage is null.
 */
package com.dortarel.edumanage.data.repository

internal class ClassRankingComparator : Comparator<RankedStudent> {
    override fun compare(
        o1: RankedStudent,
        o2: RankedStudent
    ): Int {
        return compareValues(o2.percentage ?: o2.average,o1.percentage ?: o1.average)
    }
}
