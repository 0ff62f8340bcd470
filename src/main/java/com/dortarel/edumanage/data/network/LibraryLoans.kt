/*
 * Serializable loans response; absent fields decode as unavailable, empty message, no rows.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class LibraryLoans(
    val available: Boolean = false,
    val message: String = "",
    val rows: List<LibraryLoan> = emptyList(),
)
