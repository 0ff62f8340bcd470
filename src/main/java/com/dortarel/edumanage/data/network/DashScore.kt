/*
 * Serializable score record; any field missing from the input decodes to 0 or an empty string.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class DashScore(
    val valeur  : Int    = 0,
    val label   : String = "",
    val couleur : String = "",
)
