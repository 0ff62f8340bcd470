/*
 * Serializable username and password pair; any missing field decodes as an empty string.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class EvaCredential(
    val username: String = "",
    val password: String = ""
)
