/*
 * Serializable request carrying a code, where action and device take their defaults when the
 * constructor omits them.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ParentActivateRequest(
    val action: String = "activate",
    val code: String,
    val device: String = "",
)
