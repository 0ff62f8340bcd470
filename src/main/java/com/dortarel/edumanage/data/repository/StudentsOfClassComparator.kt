/*
 * Orders a class's students ascending by full name using natural string ordering.
 */
package com.dortarel.edumanage.data.repository

internal class StudentsOfClassComparator : Comparator<Student> {
    override fun compare(
        o1: Student,
        o2: Student
    ): Int {
        return compareValues(o1.fullName,o2.fullName)
    }
}
