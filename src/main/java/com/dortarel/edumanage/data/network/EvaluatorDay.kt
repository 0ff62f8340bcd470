/*
 * Holds one day's entry and correction counts; every field has a default, so missing keys still
 * decode.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class EvaluatorDay(
    val day: String = "",
    val entries: Int = 0,
    val corrections: Int = 0,
)
