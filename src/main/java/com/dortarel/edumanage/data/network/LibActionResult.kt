/*
 * Serializable outcome of a library action; absent fields default to false, empty text or zero.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class LibActionResult(
    val done: Boolean = false,
    val message: String = "",
    val position: Int = 0
)
