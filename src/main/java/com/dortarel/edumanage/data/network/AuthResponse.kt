/*
 * Holds a decoded authentication reply; every field has a default, so JSON missing any key still
 * decodes.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps snake_case JSON keys to these properties.
 */
@Serializable
data class AuthResponse(
    val token: String = "",
    val refresh: String = "",
    val user: AuthUser = AuthUser(),
    @SerialName("device_pending") val devicePending: Boolean = false,
    @SerialName("poll_token") val pollToken: String = "",
    val kind: String = "",
    @SerialName("evaluator_token") val evaluatorToken: String = "",
    val evaluator: EvaluatorProfile? = null,
    @SerialName("device_secret") val deviceSecret: String = "",
) {
    /**
     * True only when kind equals "evaluator" exactly and the token has non-blank text, so a token
     * of "  " gives false.
     */
    val isEvaluator: Boolean get() = kind == "evaluator" && evaluatorToken.isNotBlank()
}
