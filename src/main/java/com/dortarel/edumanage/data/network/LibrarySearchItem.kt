/*
 * Holds one search result decoded from JSON; expl_id maps to explId, and absent keys default to
 * empty or zero.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LibrarySearchItem(
    @SerialName("expl_id") val explId: Int = 0,
    val cb: String = "",
    val cote: String = "",
    val titre: String = "",
    val auteurs: String = ""
)
