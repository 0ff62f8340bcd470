/*
 * Holds one loan row decoded by kotlinx.serialization; jours_retard maps to joursRetard, and
 * absent keys default to empty, zero or null.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LibraryRecentLoan(
    val titre: String = "",
    val membre: String = "",
    val date: String = "",
    val retour: String = "",
    @SerialName("jours_retard") val joursRetard: Int = 0,
    val statut: String? = null,
)
