/*
 * Flat record of one recent payment, linking batch, receipt and payment ids to the student,
 * method, status, both-currency totals and fee names.
 */
package com.dortarel.edumanage.data.network

data class FinRecentPayment(
    val key: String,
    val batchId: String,
    val recuId: Int,
    val paiementId: Int,
    val numero: String,
    val matricule: String,
    val eleve: String,
    val date: String,
    val createdAt: String,
    val methode: String,
    val devise: String,
    val reference: String,
    val statut: String,
    val totalUsd: Double,
    val totalFc: Double,
    val frais: List<String>
)
