/*
 * Serializable name with an optional numeric trend; trend stays null when the input omits it.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class GbProgressMover(
    val name: String = "",
    val trend: Double? = null
)
