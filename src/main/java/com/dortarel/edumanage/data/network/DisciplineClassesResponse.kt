/*
 * Serializable reply with a success flag and a string list; absent fields default to false and
 * empty.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class DisciplineClassesResponse(
    val success: Boolean = false,
    val classes: List<String> = emptyList(),
)
