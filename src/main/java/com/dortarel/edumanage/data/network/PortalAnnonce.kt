/*
 * Holds one announcement decoded by kotlinx.serialization; every field has a default, so JSON
 * missing any key still decodes.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PortalAnnonce(
    val id: Int = 0,
    val title: String = "",
    val content: String = "",
    val priority: String = "normal",
    val date: String = "",
    val categorie: String = "",
)
