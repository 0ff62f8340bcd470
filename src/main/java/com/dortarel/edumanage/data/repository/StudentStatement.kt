/*
 * Bundles a pupil's yearly fees, per-currency totals and payments, and derives the debt status and
 * the percentage paid.
 */
package com.dortarel.edumanage.data.repository

/** Relevé de situation (frais) d'un élève pour une année donnée. */
data class StudentStatement(
    val student: Student,
    val classe: String,
    val year: String,
    val lines: List<FeeLine>,
    val totals: Map<String, MoneyTotals>,
    val payments: List<LedgerEntry>,
    val rate: Double
) {
    val hasDebt get() = totals.values.any { it.rest > 0.004 }
    val percentPaid: Int get() {
        var due = 0.0; var paid = 0.0
        totals.forEach { (c, m) ->
            val f = if (c == "FC") 1.0 / rate else 1.0
            due += m.due * f
            paid += minOf(m.paid, m.due) * f   // clamp crédit
        }
        // Nothing due counts as fully paid.
        return if (due > 0) (paid * 100 / due).toInt() else 100
    }
}
