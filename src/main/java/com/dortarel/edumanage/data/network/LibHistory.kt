/*
 * Holds one serializable record of three strings, each defaulting to empty when missing from the
 * decoded input.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class LibHistory(
    val titre: String = "",
    val debut: String = "",
    val fin: String = ""
)
