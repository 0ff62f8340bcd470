/*
 * Serializable record of three counts, one average and a map of averages; every field has a
 * default, so input missing any key still decodes.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class CzStats(
    val effectif: Int = 0,
    val evalues: Int = 0,
    val reussite: Int = 0,
    val moyennePourcentage: Double = 0.0,
    val moyennesPeriodes: Map<String, Double> = emptyMap(),
)
