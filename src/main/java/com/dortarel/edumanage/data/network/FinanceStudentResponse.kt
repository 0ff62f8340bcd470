/*
 * Models a student's finance summary for kotlinx.serialization, pairing money totals with nested
 * per-year, fee and transaction lists.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a key absent from the input decodes to an empty string, 0.0 or
 * an empty list instead of failing.
 */
@Serializable
data class FinanceStudentResponse(
    val matricule: String = "",
    val anneeActive: String = "",
    val totalFacture: Double = 0.0,
    val totalPaye: Double = 0.0,
    val totalRestant: Double = 0.0,
    val credit: Double = 0.0,
    val detteAnterieure: Double = 0.0,
    val pourcentage: Double = 0.0,
    val parcours: List<FinanceParcoursAnnee> = emptyList(),
    val frais: List<FinanceFraisDetail> = emptyList(),
    val transactions: List<FinanceTransaction> = emptyList()
)
