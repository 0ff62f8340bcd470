/*
 * Holds one family portal code decoded with kotlinx.serialization; every field has a default, so
 * keys missing from the JSON decode as empty text, false, one or zero.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PortalFamilleCode(
    val code: String = "",
    val valide: Boolean = false,
    val statut: String = "",
    val created: String = "",
    val expires: String = "",
    // aligné avec le backend (max_uses / uses_count)
    @SerialName("max_uses") val maxUses: Int = 1,
    @SerialName("uses_count") val usesCount: Int = 0,
    val restantes: Int = 0
)
