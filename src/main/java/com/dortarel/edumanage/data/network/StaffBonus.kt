/*
 * Serializable bonus record; each field defaults to empty or zero when its key is absent.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StaffBonus(
    val date: String = "",
    val montant: Double = 0.0,
    val libelle: String = ""
)
