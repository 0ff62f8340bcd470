/*
 * Serializable login payload of credentials and device; fingerprint defaults to empty.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val username: String,
    val password: String,
    val device: String,
    val fingerprint: String = ""
)
