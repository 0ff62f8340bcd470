package com.dortarel.edumanage.data.repository

/**
 * Caisse d'un jour : encaissements, totaux par devise, totaux par méthode puis devise, et nombre
 * d'encaissements encore en attente d'envoi sur cet appareil.
 */
data class CashJournal(
    val date: String,
    val entries: List<LedgerEntry>,
    val totals: Map<String, Double>,
    val byMethod: Map<String, Map<String, Double>>,
    val pendingLocal: Int,
)
