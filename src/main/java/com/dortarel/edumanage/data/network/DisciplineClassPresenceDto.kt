/*
 * Per-class total and present counts, decoded by kotlinx.serialization; missing keys default to
 * zero or empty.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class DisciplineClassPresenceDto(
    val classe: String = "",
    val total: Int = 0,
    val presents: Int = 0
)
