/*
 * Groups a student, their classe, their statement and a Double weight into one immutable record.
 */
package com.dortarel.edumanage.data.repository

data class LateStudent(
    val student: Student,
    val classe: String,
    val statement: StudentStatement,
    val weight: Double
)
