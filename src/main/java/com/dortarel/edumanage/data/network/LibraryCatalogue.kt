/*
 * Holds one page of library book rows with paging counts; absent serialized fields take these
 * defaults.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class LibraryCatalogue(
    val available: Boolean = false,
    val message: String = "",
    val page: Int = 1,
    val per: Int = 20,
    val total: Int = 0,
    val rows: List<LibraryBook> = emptyList(),
)
