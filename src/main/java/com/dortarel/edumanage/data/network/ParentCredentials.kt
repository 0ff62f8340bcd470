/*
 * Parent login ID (JSON key login_id) and password; missing keys decode as empty strings.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ParentCredentials(
    @SerialName("login_id") val loginId: String = "",
    val password: String = "",
)
