/*
 * Holds one flat record of text, numeric and flag values for kotlinx.serialization; every property
 * has a default, so missing keys decode as empty strings, zero or false.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Values are kept exactly as decoded; nothing here checks that the amount fields agree with each
 * other.
 */
@Serializable
data class FinanceFraisDetail(
    val nomFrais: String = "",
    val montantBase: Double = 0.0,
    val montant: Double = 0.0,
    val montantPaye: Double = 0.0,
    val montantDu: Double = 0.0,
    val tropPercu: Double = 0.0,
    val pourcentage: Double = 0.0,
    val annee: String = "",
    val classe: String = "",
    val estArriere: Boolean = false,
    val reduction: Double = 0.0
)
