/*
 * Holds one kotlinx-serializable record: identity strings, a map of string keys to nullable Double
 * values, and numeric summary fields.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx decoding fills in any absent key instead of throwing a
 * missing-field error.
 */
@Serializable
data class CzEleve(
    val n: Int = 0,
    val idinscription: Int = 0,
    val matricule: String = "",
    val nom: String = "",
    val postnom: String = "",
    val prenom: String = "",
    val sexe: String = "",
    val notes: Map<String, Double?> = emptyMap(),
    val total: Double = 0.0,
    val pourcentage: Double = 0.0,
    val echecs: Int = 0
)
