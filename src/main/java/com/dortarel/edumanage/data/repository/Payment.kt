package com.dortarel.edumanage.data.repository

/** Paiement d'un frais. */
data class Payment(
    val montant: Double,
    val devise: String,
    val typeFrais: String,
    val trimestre: String,
    val date: String,
    val methode: String,
    val statut: String
)
