/*
 * Holds one serializable record of strings, a DashOption list and a Boolean flag, read and written
 * through kotlinx.serialization.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing any key still decodes; type falls back to
 * "texte".
 */
@Serializable
data class DashChamp(
    val cle: String = "", val label: String = "", val type: String = "texte",
    val valeur: String = "", val options: List<DashOption> = emptyList(),
    val requis: Boolean = false, val aide: String = ""
)
