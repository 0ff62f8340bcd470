/*
 * Serializable outcome flag and message; absent keys decode as false and empty.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class SubActionResult(
    val done : Boolean = false,
    val message: String = ""
)
