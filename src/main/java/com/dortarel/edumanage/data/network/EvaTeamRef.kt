/*
 * Serializable team reference; every field has a default, so absent keys decode, with state
 * falling back to "active".
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class EvaTeamRef(
    val id: Int = 0,
    val name: String = "",
    val state: String = "active",
)
