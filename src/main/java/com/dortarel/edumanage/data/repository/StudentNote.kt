/*
 * Holds one grade (cote) for a course and period, with its date.
 */
package com.dortarel.edumanage.data.repository

data class StudentNote(
    val cours: String,
    val periode: String,
    val cote: Double,
    val date: String
)
