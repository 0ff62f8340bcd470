/*
 * Serializable level-and-text pair; fields missing from input decode to "info" and empty text.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class GbProgressInsight(
    val level: String = "info",
    val text: String = ""
)
