/*
 * Sorts TeachingSlot items ascending by nomCours; other argument types throw ClassCastException.
 */
package com.dortarel.edumanage.data.repository

class TeachingSlotCourseComparator<T> : Comparator<Any> {
public override fun compare(a: Any, b: Any): Int {
                return compareValues((a as TeachingSlot).nomCours, (b as TeachingSlot).nomCours)
            }
}
