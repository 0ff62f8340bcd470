/*
 * Serializable badge of text and colour, each decoding to an empty string when absent.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class DashBadge(
    val texte: String = "",
    val couleur: String = "",
)
