/*
 * Orders note class summaries ascending by the label of their classe.
 */
package com.dortarel.edumanage.data.repository

internal class NoteClassSummariesComparator : Comparator<NoteClassSummary> {
    override fun compare(
        o1: NoteClassSummary,
        o2: NoteClassSummary
    ): Int {
        return compareValues(o1.classe.label,o2.classe.label)
    }
}
