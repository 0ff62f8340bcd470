/*
 * Serializable page of library member rows with paging counts; missing fields default to page 1,
 * per 25, total 0 and no rows.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class LibraryMembers(
    val available: Boolean = false,
    val message: String = "",
    val page: Int = 1,
    val per: Int = 25,
    val total: Int = 0,
    val rows: List<LibraryMember> = emptyList(),
)
