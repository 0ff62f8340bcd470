/*
 * Puts later incidents first by passing b's date before a's to compareValues; arguments must be
 * Incident.
 */
package com.dortarel.edumanage.data.repository

// Descending by date
class IncidentDateComparator<T> : Comparator<Any> {
public override fun compare(a: Any, b: Any): Int {
                return compareValues((b as Incident).date,  (a as Incident).date)
            }
}
