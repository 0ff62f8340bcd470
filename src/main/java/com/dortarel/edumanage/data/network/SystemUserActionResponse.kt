/*
 * Decodes a user action reply, and every field takes its default when its key is absent.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class SystemUserActionResponse(
    val success: Boolean = false,
    val action: String = "",
    val id: Int = 0,
    val active: Boolean = false
)
