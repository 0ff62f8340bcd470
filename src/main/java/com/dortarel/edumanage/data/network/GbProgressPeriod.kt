package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Gradebook progress summary for one period.
@Serializable
data class GbProgressPeriod(
    val code: String = "",
    val label: String = "",
    val open: Boolean = false,
    val max: Double = 0.0,
    val evaluated: Int = 0,
    val total: Int = 0,
    val average: Double? = null,
    @SerialName("pass_rate") val passRate: Double? = null,
    val best: Double? = null,
    val worst: Double? = null
)
