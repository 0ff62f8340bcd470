/*
 * Holds a decoded school-information reply with a success flag and display fields.
 */
package com.dortarel.edumanage.data.license

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field is optional, and a missing success key decodes as false.
 */
@Serializable
data class SchoolInfoResponse(
    val success: Boolean = false,
    val name: String = "",
    val sigle: String = "",
    val city: String = "",
    @SerialName("logo_url") val logoUrl: String = ""
)
