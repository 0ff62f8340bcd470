/*
 * Serializable presence request: a required action, with motif and remarques defaulting to empty
 * strings.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StaffPresenceRequest(
    val action: String,
    val motif: String = "",
    val remarques: String = "",
)
