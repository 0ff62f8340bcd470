package com.dortarel.edumanage.data.repository

// Descending by percentage, falling back to the average
class RankedStudentPercentageComparator<T> : Comparator<Any> {
public override fun compare(a: Any, b: Any): Int {
                // b is passed first, so compareValues' null-lowest rule puts null results last.
                return compareValues(((b as RankedStudent).percentage ?: b.average),  ((a as RankedStudent).percentage ?: a.average))
            }
}
