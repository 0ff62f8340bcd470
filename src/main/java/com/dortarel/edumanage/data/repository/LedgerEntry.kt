/*
 * Holds one ledger line of plain values: the student's matricule, name and classe, the fee, the
 * amount in its devise, the methode, reference, date and statut, and a local flag.
 */
package com.dortarel.edumanage.data.repository

data class LedgerEntry(
    val matricule: String,
    val studentName: String,
    val classe: String,
    val feeName: String,
    val amount: Double,
    val devise: String,
    val methode: String,
    val reference: String,
    val date: String,
    val statut: String,
    val local: Boolean
)
