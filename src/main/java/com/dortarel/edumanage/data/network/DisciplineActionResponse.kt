/*
 * Models a discipline action reply; every field has a default, so missing JSON keys still decode.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class DisciplineActionResponse(
    val success: Boolean = false,
    val id: Int = 0,
    val statut: String = "",
    val error: String = ""
)
