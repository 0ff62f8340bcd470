/*
 * Serializable record grouping one idAttrib with its course fields, periodes, eleves and CzStats;
 * every property has a default, so keys absent from the input decode to zero, empty or null.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key web_url maps to webUrl; only titulaire and coordinateur are nullable.
 */
@Serializable
data class CzFiche(
    val idAttrib: Int = 0,
    val cours: String = "",
    val codeCours: String = "",
    val classe: String = "",
    val annee: String = "",
    val enseignant: String = "",
    val ponderation: Double = 0.0,
    val excluExamen: Boolean = false,
    val maxTotal: Double = 0.0,
    val periodes: List<CzPeriode> = emptyList(),
    val eleves: List<CzEleve> = emptyList(),
    val stats: CzStats = CzStats(),
    @SerialName("web_url") val webUrl: String = "",
    val titulaire: String? = null,
    val coordinateur: String? = null,
)
