/*
 * Orders school years newest first by comparing annee with the arguments reversed.
 */
package com.dortarel.edumanage.data.repository

internal class SchoolYearsDescendingComparator : Comparator<SchoolYear> {
    override fun compare(
        o1: SchoolYear,
        o2: SchoolYear
    ): Int {
        return compareValues(o2.annee,o1.annee)
    }

}
