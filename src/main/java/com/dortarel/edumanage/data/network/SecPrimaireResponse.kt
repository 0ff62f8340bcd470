/*
 * Serializable data holder for one network reply, carrying header strings, totals, the matieres,
 * eleves and periodes lists, and the canSave flag.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding fills in any missing key: trimestre becomes 1, and the
 * rest become empty, zero or false.
 */
@Serializable
data class SecPrimaireResponse(
    val salle: String = "",
    val annee: String = "",
    val niveau: String = "",
    val titulaire: String = "",
    val officiel: Boolean = false,
    val totalMax: Double = 0.0,
    val effectif: Int = 0,
    val matieres: List<SecMatiere> = emptyList(),
    val eleves: List<SecEleveResultat> = emptyList(),
    val canSave: Boolean = false,
    val periodes: List<SecPeriode> = emptyList(),
    val trimestre: Int = 1
)
