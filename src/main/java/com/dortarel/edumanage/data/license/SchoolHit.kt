/*
 * Holds one school result decoded from JSON; only id and name must be present.
 */
package com.dortarel.edumanage.data.license

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent optional keys decode to empty strings, or to true for ready.
 */
@Serializable
data class SchoolHit(
    val id: Int,
    val name: String,
    val city: String = "",
    val country: String = "",
    @SerialName("logo_url") val logoUrl: String = "",
    @SerialName("url_public") val urlPublic: String = "",
    val ready: Boolean = true
)
