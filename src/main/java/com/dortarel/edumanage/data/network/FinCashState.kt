package com.dortarel.edumanage.data.network

/** Etat complet de la caisse.
 *  @param debut/fin periode
 *  @param options caisses disponibles */
data class FinCashState(
    val mode: String,
    val jour: String,
    val mois: String,
    val debut: String,
    val fin: String,
    val annee: String,
    val caisse: String,
    val vue: String,
    val totalUsd: FinPosition,
    val totalFc: FinPosition,
    val caisses: List<FinCaisseState>,
    val jours: List<FinPeriodState>,
    val moisList: List<FinPeriodState>,
    val mouvements: Int,
    val journal: List<FinJournalRow>,
    val options: List<FinCaisseOption>,
    val deviseInconnue: Int,
)
