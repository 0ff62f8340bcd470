/*
 * Decoded grid payload holding periods, rows and students, with availability, writability and
 * qualitative flags and an optional message.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Each property has a default, so any key missing from the JSON decodes to false, zero, an empty
 * value or null.
 */
@Serializable
data class MineducGridResponse(
    val available: Boolean = false,
    val type: String = "",
    val page: Int = 0,
    val qualitative: Boolean = false,
    val salle: String = "",
    val annee: String = "",
    val periode: Int = 0,
    val periodeLabel: String = "",
    val periods: List<MineducPeriod> = emptyList(),
    val writable: Boolean = false,
    val rows: List<MineducRow> = emptyList(),
    val students: List<MineducStudent> = emptyList(),
    val message: String? = null,
)
