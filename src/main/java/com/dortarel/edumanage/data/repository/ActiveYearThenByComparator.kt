/*
 * Applies the wrapped comparator first and breaks its ties by ascending key, so entries with equal
 * values still get a fixed order.
 */
package com.dortarel.edumanage.data.repository

internal class ActiveYearThenByComparator(private val thenBy: Comparator<Map.Entry<String, Comparable<*>>>) : Comparator<Map.Entry<String, Comparable<*>>> {
    override fun compare(
        a: Map.Entry<String, Comparable<*>>,
        b: Map.Entry<String, Comparable<*>>
    ): Int {
        val primary = thenBy.compare(a,b)
        return if (primary != 0) primary
        else compareValues(a.key, b.key)
    }

}
