/*
 * Request body for logging in: only the login ID and password must be given, while action defaults
 * to "login" and device to empty.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ParentLoginRequest(
    val action: String = "login",
    @SerialName("login_id") val loginId: String,
    val password: String,
    val device: String = ""
)
