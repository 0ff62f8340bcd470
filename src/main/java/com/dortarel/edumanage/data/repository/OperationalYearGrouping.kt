/*
 * Groups strings by the strings themselves: keyOf returns each element unchanged, so identical
 * strings share a group.
 */
package com.dortarel.edumanage.data.repository

internal class OperationalYearGrouping(private val source: Iterable<String>) : Grouping<String,String> {
    override fun sourceIterator(): Iterator<String> {
        return source.iterator()
    }

    override fun keyOf(element: String): String {
        return element
    }

}
