package com.dortarel.edumanage.data.repository

/** Reçu d'un encaissement.
 * [lines] : frais et montants de ce reçu. */
data class OfflineReceipt(
    val reference: String,
    val student: Student,
    val classe: String,
    val year: String,
    val date: String,
    val methode: String,
    val lines: List<PayLine>,
    val operationIds: List<String>,
    val cashier: String
) {
    /** Total par devise, arrondi à 2 décimales. */
    val totals: Map<String, Double>
        get() = lines.groupBy { it.fee.devise }.mapValues { (_, ls) -> roundToCents(ls.sumOf { it.amount }) }
}
