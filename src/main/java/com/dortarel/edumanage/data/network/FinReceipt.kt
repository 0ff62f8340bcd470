/*
 * Immutable receipt holding the student, payment method, reference, currency, exchange rate,
 * cashier, totals in USD and FC, and per-fee lines.
 */
package com.dortarel.edumanage.data.network

data class FinReceipt(
    val ecole: String,
    val numeros: List<String>,
    val batchId: String,
    val recuId: Int,
    val eleve: FinEleve,
    val date: String,
    val createdAt: String,
    val methode: String,
    val reference: String,
    val devise: String,
    val taux: Double,
    val caissier: String,
    val totalUsd: Double,
    val totalFc: Double,
    val lignes: List<FinReceiptLigne>
)
