/*
 * One receipt fee line: year, status, and amounts in both currencies.
 */
package com.dortarel.edumanage.data.network

data class FinReceiptLigne(
    val nomFrais: String,
    val annee: String,
    val montantUsd: Double,
    val montantFc: Double,
    val statut: String
)
