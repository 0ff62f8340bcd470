/*
 * Orders a student's notes ascending by their cours value using natural ordering.
 */
package com.dortarel.edumanage.data.repository

internal class NotesForStudentComparator : Comparator<StudentNote> {
    override fun compare(
        o1: StudentNote,
        o2: StudentNote
    ): Int {
        return compareValues(o1.cours,o2.cours)
    }
}
