/*
 * Decoded save reply; every field has a default, so missing JSON keys decode as false, empty or
 * zero.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class DisciplinePresenceSaveResponse(
    val success: Boolean = false,
    val message: String  = "",
    val saved:   Int     = 0,
    val errors:  Int     = 0
)
