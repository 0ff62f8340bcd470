/*
 * Orders courses ascending by nomCours using natural string ordering.
 */
package com.dortarel.edumanage.data.repository

internal class CoursesComparator : Comparator<Course> {
    override fun compare(
        o1: Course,
        o2: Course
    ): Int {
        return compareValues(o1.nomCours,o2.nomCours)
    }

}
