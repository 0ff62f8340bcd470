/*
 * Serializable code, nullable cote and max; absent keys decode to the defaults.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PortalEvalNote(
    val code: String  = "",
    val cote: Double? = null,
    val max:  Int     = 0
)
