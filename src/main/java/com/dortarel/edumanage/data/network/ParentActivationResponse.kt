package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Decoding fails without token or user; refresh and credentials may be absent.
 */
@Serializable
data class ParentActivationResponse(
    val token: String,
    val refresh: String = "",
    val user: AuthUser,
    /** Login credentials for the parent account, when the server sends them. */
    val credentials: ParentCredentials? = null,
)
