/*
 * Orders students ascending by full name using natural string ordering.
 */
package com.dortarel.edumanage.data.repository

internal class StudentsForYearComparator : Comparator<Student> {
    override fun compare(
        o1: Student,
        o2: Student
    ): Int {
        return compareValues(o1.fullName,o2.fullName)
    }
}
