/*
 * Holds one event record decoded by kotlinx.serialization; every field has a default, so JSON
 * missing any key still decodes.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key "team_name" maps to teamName, and who and teamName may be null.
 */
@Serializable
data class EvaEvent(
    val id: Int = 0,
    val action: String = "",
    val label: String = "",
    val detail: String = "",
    val alert: Boolean = false,
    val acknowledged: Boolean = false,
    val at: String = "",
    val who: String? = null,
    @SerialName("team_name") val teamName: String? = null,
)
