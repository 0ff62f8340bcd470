package com.dortarel.edumanage.data.repository

/**
 * Both maps are keyed by devise, so amounts in different currencies are never added together.
 */
data class FinanceOverview(
    val year: String,
    /** Total encaissé par devise */
    val totalsByDevise: Map<String, Double>,
    /** Montant attendu par devise */
    val expectedByDevise: Map<String, Double>,
    val paymentCount: Int,
    val enrolledStudents: Int,
    val recentPayments: List<PaymentWithStudent>,
)
