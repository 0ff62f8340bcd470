/*
 * Orders map entries by value alone using compareValues, so null values sort first and keys are
 * ignored.
 */
package com.dortarel.edumanage.data.repository

internal class ActiveYearValueComparator : Comparator<Map.Entry<String,Comparable<*>>> {
    override fun compare(
        o1: Map.Entry<String, Comparable<*>>,
        o2: Map.Entry<String, Comparable<*>>
    ): Int {
        return compareValues(o1.value, o2.value)
    }

}
