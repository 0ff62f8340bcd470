/*
 * Serializable course holding a name, a weight and its notes; defaults let absent keys decode.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PortalEvalCours(
    val nom:         String           = "",
    val ponderation: Int              = 0,
    val notes:       List<PortalEvalNote> = emptyList()
)
