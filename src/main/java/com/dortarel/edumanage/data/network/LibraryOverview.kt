/*
 * Serializable library summary nesting stats, member counts and lists; every field has a default,
 * so absent keys decode to false, empty text, empty lists or default objects.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class LibraryOverview(
    val available: Boolean = false,
    val message: String = "",
    val stats: LibraryStats = LibraryStats(),
    val membres: LibraryMembersKpi = LibraryMembersKpi(),
    val recents: List<LibraryRecentLoan> = emptyList(),
    val top: List<LibraryTopBook> = emptyList(),
    val cf: LibraryCirculation = LibraryCirculation(),
)
