/*
 * Sorts Course items ascending by nomCours; non-Course arguments fail the cast with
 * ClassCastException.
 */
package com.dortarel.edumanage.data.repository

class CourseNameComparator<T> : Comparator<Any> {
public override fun compare(a: Any, b: Any): Int {
                return compareValues((a as Course).nomCours, (b as Course).nomCours)
            }

}
