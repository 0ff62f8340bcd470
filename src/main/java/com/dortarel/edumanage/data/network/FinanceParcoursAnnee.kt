/*
 * Serializable value holding annee, classe, solde and estArriere; each default lets decoding
 * succeed when that field is missing.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class FinanceParcoursAnnee(
    val annee: String = "",
    val classe: String = "",
    val solde: Double = 0.0,
    val estArriere: Boolean = false
)
