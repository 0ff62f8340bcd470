/*
 * Compares b's annee to a's, reversing the natural order so greater annee values come first.
 */
package com.dortarel.edumanage.data.repository

// Descending by year
class SchoolYearAnneeComparator<T> : Comparator<Any> {
public override fun compare(a: Any, b: Any): Int {
                return compareValues((b as SchoolYear).annee, (a as SchoolYear).annee)
            }
}
