/*
 * Holds summary counts decoded from JSON; absent integer keys default to zero.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * successPct is read from the success_pct key and stays null, not zero, when absent.
 */
@Serializable
data class DelibSummary(
    val evaluated: Int = 0,
    val success: Int = 0,
    val failure: Int = 0,
    @SerialName("success_pct") val successPct: Double? = null,
    val incomplete: Int = 0,
    val laureates: Int = 0,
    val start: Int = 0,
    val end: Int = 0,
)
