/*
 * Serializable record of one finance transaction, with two amount fields plus payment method and
 * reference.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys absent from decoded input become empty strings or 0.0 instead
 * of failing.
 */
@Serializable
data class FinanceTransaction(
    val date: String = "",
    val nomFrais: String = "",
    val annee: String = "",
    val montantDev: Double = 0.0,
    val montantFc: Double = 0.0,
    val methode: String = "",
    val reference: String = ""
)
