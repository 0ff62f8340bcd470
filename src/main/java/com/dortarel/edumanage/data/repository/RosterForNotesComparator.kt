/*
 * Orders roster entries alphabetically by full name, ascending, using natural string ordering.
 */
package com.dortarel.edumanage.data.repository

internal class RosterForNotesComparator : Comparator<RosterEntry> {
    override fun compare(
        o1: RosterEntry,
        o2: RosterEntry
    ): Int {
        return compareValues(o1.fullName,o2.fullName)
    }
}
