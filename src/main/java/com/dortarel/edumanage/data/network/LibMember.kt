/*
 * Describes a library member's card record decoded from JSON.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys take defaults, with actif true.
 */
@Serializable
data class LibMember(
    val carte: String = "",
    val categorie: String = "",
    val actif: Boolean = true,
    @SerialName("total_prets") val totalPrets: Int = 0,
)
