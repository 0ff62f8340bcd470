/*
 * Holds one decision record for kotlinx.serialization, where each omitted field defaults to an
 * empty string.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class DiscDecision(
    val titre: String = "",
    val periode: String = "",
    val date: String = "",
    val decision: String = ""
)
