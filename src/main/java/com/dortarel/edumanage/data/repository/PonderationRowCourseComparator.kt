/*
 * Sorts PonderationRow items ascending by their slot's nomCours; other argument types fail the
 * cast.
 */
package com.dortarel.edumanage.data.repository

class PonderationRowCourseComparator<T> : Comparator<Any> {
public override fun compare(a: Any, b: Any): Int {
                return compareValues((a as PonderationRow).slot.nomCours, (b as PonderationRow).slot.nomCours)
            }
}
