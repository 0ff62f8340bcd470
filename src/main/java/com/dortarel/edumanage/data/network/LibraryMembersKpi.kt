/*
 * Serializable member counts; absent keys decode to zero.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class LibraryMembersKpi(
    val total: Int = 0,
    val actifs: Int = 0,
    val eleves: Int = 0,
    val enseignants: Int = 0,
)
