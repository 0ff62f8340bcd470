/*
 * Sorts NoteCourseSummary items ascending by their slot's nomCours; both arguments must be
 * NoteCourseSummary.
 */
package com.dortarel.edumanage.data.repository

class NoteCourseNameComparator<T> : Comparator<Any> {
public override fun compare(a: Any, b: Any): Int {
                return compareValues((a as NoteCourseSummary).slot.nomCours, (b as NoteCourseSummary).slot.nomCours)
            }
}
