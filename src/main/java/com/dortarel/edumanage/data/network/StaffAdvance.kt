/*
 * Serializable advance record; every field has a default, so kotlinx can decode input that omits
 * any of them.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StaffAdvance(
    val date: String = "",
    val montant: Double = 0.0,
    val restant: Double = 0.0,
    val statut: String = "",
    val motif: String = ""
)
