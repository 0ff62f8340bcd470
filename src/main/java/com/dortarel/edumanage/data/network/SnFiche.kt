/*
 * Describes one serializable record that combines course and class details with a nullable period,
 * a list of SnEleve entries and an SnStats value.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that leaves out any
 * field; a missing periode becomes null.
 */
@Serializable
data class SnFiche(
    val idAttrib: Int = 0,
    val cours: String = "",
    val classe: String = "",
    val annee: String = "",
    val enseignant: String = "",
    val ponderation: Double = 0.0,
    val max: Double = 0.0,
    val excluExamen: Boolean = false,
    val periode: SnPeriode? = null,
    val saisie: Boolean = false,
    val raison: String = "",
    val eleves: List<SnEleve> = emptyList(),
    val stats: SnStats = SnStats()
)
