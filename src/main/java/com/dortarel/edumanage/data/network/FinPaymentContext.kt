/*
 * Groups what a payment needs for one student: school year, date, exchange rate, write permission,
 * payment methods, situation, forced-collection flag, fees and the split preview with its optional
 * message.
 */
package com.dortarel.edumanage.data.network

data class FinPaymentContext(
    val eleve: FinEleve,
    val annee: String,
    val date: String,
    /** Taux de change. */
    val taux: Double,
    val canWrite: Boolean,
    val methodes: List<FinMethode>,
    val situation: FinSituation,
    val perceptionForcee: Boolean,
    val frais: List<FinFrais>,
    /** Aperçu de la répartition. */
    val apercu: List<FinApercuLigne>,
    val apercuMessage: String?,
)
