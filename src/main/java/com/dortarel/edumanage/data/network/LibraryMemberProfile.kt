/*
 * Serializable library member detail with loans; missing fields decode as unavailable, a null
 * member and empty loans.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class LibraryMemberProfile(
    val available: Boolean = false,
    val member: LibraryMemberDetail? = null,
    val loans: List<LibraryLoan> = emptyList(),
)
