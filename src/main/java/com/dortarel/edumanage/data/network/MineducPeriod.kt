/*
 * Serializable period whose defaults let absent keys decode to zero, empty text or false.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class MineducPeriod(
    val code: Int = 0,
    val label: String = "",
    val open: Boolean = false,
)
