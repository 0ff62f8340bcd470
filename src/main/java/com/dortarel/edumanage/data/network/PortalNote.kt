/*
 * Holds one decoded record; any absent key decodes to an empty string or zero.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PortalNote(
    val cours: String = "",
    val periode: String = "",
    val cote: Double = 0.0,
    val date: String = ""
)
