/*
 * Pairs a ClassOption with its course count and its student count.
 */
package com.dortarel.edumanage.data.repository

data class NoteClassSummary(
    val classe: ClassOption,
    val courseCount: Int,
    val studentCount: Int
)
