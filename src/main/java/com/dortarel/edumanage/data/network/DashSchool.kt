/*
 * Serializable school record; JSON key logo_url fills logoUrl, and missing fields default to zero
 * or empty.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DashSchool(
    val id: Int = 0,
    val nom: String = "",
    val sigle: String = "",
    val couleur: String = "",
    @SerialName("logo_url") val logoUrl: String = ""
)
