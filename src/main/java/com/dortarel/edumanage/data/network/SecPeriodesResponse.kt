/*
 * Holds a decoded response: the annee and section strings, SecPeriodeRow rows, an actives count
 * and a message.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization still decodes input that lacks any of
 * these keys.
 */
@Serializable
data class SecPeriodesResponse(
    val annee: String = "",
    val section: String = "",
    val periodes: List<SecPeriodeRow> = emptyList(),
    val actives: Int = 0,
    val message: String = "",
)
