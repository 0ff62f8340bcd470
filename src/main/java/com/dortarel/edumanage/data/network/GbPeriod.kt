/*
 * Serializable period with a code, label, open and active flags and a maximum.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Missing keys take these defaults.
 */
@Serializable
data class GbPeriod(
    val code: String = "",
    val label: String = "",
    val open: Boolean = false,
    val active: Boolean = false,
    val max: Double = 0.0,
)
