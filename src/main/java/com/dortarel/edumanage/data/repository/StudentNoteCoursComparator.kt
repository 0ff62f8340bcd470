/*
 * Sorts StudentNote items ascending by cours; arguments of any other type throw
 * ClassCastException.
 */
package com.dortarel.edumanage.data.repository

class StudentNoteCoursComparator<T> : Comparator<Any> {
public override fun compare(a: Any, b: Any): Int {
                return compareValues((a as StudentNote).cours, (b as StudentNote).cours)
            }
}
