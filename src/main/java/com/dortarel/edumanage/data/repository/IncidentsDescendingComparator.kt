/*
 * Orders incidents newest first by comparing dates with the arguments swapped.
 */
package com.dortarel.edumanage.data.repository

internal class IncidentsDescendingComparator : Comparator<Incident> {

    override fun compare(
        o1: Incident,
        o2: Incident
    ): Int {
        return compareValues(o2.date,o1.date)
    }

}
