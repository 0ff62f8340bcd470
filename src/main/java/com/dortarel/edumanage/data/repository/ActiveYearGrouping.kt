/*
 * Groups strings by identity: each string is its own key, so equal strings fall into one group.
 */
package com.dortarel.edumanage.data.repository

internal class ActiveYearGrouping(private val source: Iterable<String>) : Grouping<String,String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()
    override fun keyOf(element: String): String = element
}
