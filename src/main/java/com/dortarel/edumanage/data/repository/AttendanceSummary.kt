/*
 * Holds attendance counts and derives their total and an integer presence rate.
 */
package com.dortarel.edumanage.data.repository

data class AttendanceSummary(
    val presents: Int,
    val absents: Int,
    val dernieresAbsences: List<String>
) {
    val total: Int get() = presents + absents
    /**
     * Integer division truncates, so 2 present of 3 gives 66; zero total gives 0.
     */
    val taux: Int get() = if (total == 0) 0 else presents * 100 / total
}
