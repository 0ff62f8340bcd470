/*
 * Debt figures (total, current, earlier) held alongside a separate credit amount.
 */
package com.dortarel.edumanage.data.network

data class FinSituation(
    val detteTotale: Double,
    val detteCourante: Double,
    val detteAnterieure: Double,
    val credit: Double
)
