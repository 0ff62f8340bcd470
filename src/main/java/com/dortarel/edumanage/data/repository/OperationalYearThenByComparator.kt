/*
 * Runs the wrapped comparator first and falls back to ascending key order only on a tie, e.g.
 * equal values with keys "a" and "b" put "a" first.
 */
package com.dortarel.edumanage.data.repository

internal class OperationalYearThenByComparator( private val thenBy: Comparator<Map.Entry<String, Comparable<*>>> ) : Comparator<Map.Entry<String, Comparable<*>>> {
    override fun compare(
        o1: Map.Entry<String, Comparable<*>>,
        o2: Map.Entry<String, Comparable<*>>
    ): Int {
        val primary = thenBy.compare(o1,o2)
        return if (primary != 0)
            primary
        else{
            compareValues(o1.key, o2.key)
        }
    }

}
