package com.dortarel.edumanage.data.repository

/** Frais à payer : montant de base, taux et date limite. */
data class OfflineFee(
    val id: Int,
    val name: String,
    val devise: String,
    val amount: Double,
    val rate: Double,
    val targets: List<String>?,
    val order: Int,
    val schoolId: Int?,
    val dateLimite: String
)
