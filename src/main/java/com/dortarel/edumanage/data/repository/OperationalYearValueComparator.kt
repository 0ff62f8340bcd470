/*
 * Orders map entries by value only, with compareValues placing null values first; keys play no
 * part.
 */
package com.dortarel.edumanage.data.repository

internal class OperationalYearValueComparator : Comparator<Map.Entry<String,Comparable<*>>> {
    override fun compare(
        o1: Map.Entry<String, Comparable<*>>,
        o2: Map.Entry<String, Comparable<*>>
    ): Int {
        return compareValues(o1.value,o2.value)
    }
}
