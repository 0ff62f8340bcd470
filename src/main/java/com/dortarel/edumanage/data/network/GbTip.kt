/*
 * Serializable tip text with a level (default info) and a nullable item.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class GbTip(
    val level: String = "info",
    val text: String = "",
    val item: Int? = null,
)
