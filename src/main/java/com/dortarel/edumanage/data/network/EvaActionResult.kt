/*
 * Serializable outcome of an action: a done flag, a message, a destination, and an optional
 * credential and link.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding succeeds even when the payload omits any of them.
 */
@Serializable
data class EvaActionResult(
    val done: Boolean = false,
    val message: String = "",
    val destination: String = "",
    val credential: EvaCredential? = null,
    val link: EvaIssuedLink? = null,
)
