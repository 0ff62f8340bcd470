/*
 * Orders teaching slots ascending by nomCours using natural string ordering.
 */
package com.dortarel.edumanage.data.repository

internal class TeachingGroupsComparator : Comparator<TeachingSlot> {
    override fun compare(
        o1: TeachingSlot,
        o2: TeachingSlot
    ): Int {
        return compareValues(o1.nomCours,o2.nomCours)
    }
}
