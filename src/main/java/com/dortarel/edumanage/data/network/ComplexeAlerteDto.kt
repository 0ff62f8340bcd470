/*
 * Serializable alert with level and message; both default when missing from input.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ComplexeAlerteDto(
    val level: String = "info",
    val message: String = ""
)
