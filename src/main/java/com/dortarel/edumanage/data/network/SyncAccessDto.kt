/*
 * Serializable pull and push flags, both false when keys are absent.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class SyncAccessDto(
    val pull: Boolean = false,
    val push: Boolean = false,
)
