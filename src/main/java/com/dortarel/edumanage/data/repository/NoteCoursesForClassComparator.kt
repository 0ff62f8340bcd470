/*
 * Orders note course summaries ascending by the course name held in their slot.
 */
package com.dortarel.edumanage.data.repository

internal class NoteCoursesForClassComparator : Comparator<NoteCourseSummary> {
    override fun compare(
        o1: NoteCourseSummary,
        o2: NoteCourseSummary
    ): Int {
        return compareValues(o1.slot.nomCours,o2.slot.nomCours)
    }
}
