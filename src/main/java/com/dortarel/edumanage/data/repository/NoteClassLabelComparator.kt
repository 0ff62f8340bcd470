/*
 * Sorts NoteClassSummary items ascending by the label of their classe; other types throw
 * ClassCastException.
 */
package com.dortarel.edumanage.data.repository

class NoteClassLabelComparator<T> : Comparator<Any> {
public override fun compare(a: Any, b: Any): Int {
                return compareValues((a as NoteClassSummary).classe.label, (b as NoteClassSummary).classe.label)
            }
}
