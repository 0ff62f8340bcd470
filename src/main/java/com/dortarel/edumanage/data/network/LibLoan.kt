/*
 * Describes one library loan as decoded from JSON with snake_case keys.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode to empty strings or zero.
 */
@Serializable
data class LibLoan(
    val titre: String = "",
    val cote: String = "",
    @SerialName("emprunte_le") val empruntLe: String = "",
    @SerialName("retour_prevu") val retourPrevu: String = "",
    @SerialName("jours_retard") val joursRetard: Int = 0,
)
