package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Note of matière m for période t: continu c, examen e and total tot, each null when missing.
 */
@Serializable
data class SecNote(
    val m: Int = 0,
    val t: Int = 0,
    val c: Double? = null,
    val e: Double? = null,
    val tot: Double? = null,
)
