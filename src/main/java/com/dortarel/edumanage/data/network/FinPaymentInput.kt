package com.dortarel.edumanage.data.network

/**
 * Saisie d'un paiement.
 */
data class FinPaymentInput(
    val matricule: String,
    val auto: Boolean,
    val fraisId: Int,
    val devise: String,
    val montant: Double,
    val methode: String,
    val date: String,
    val reference: String,
    val notes: String,
    val requestKey: String,
)
