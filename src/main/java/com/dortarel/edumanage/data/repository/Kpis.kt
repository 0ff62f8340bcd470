/*
 * Bundles headline counts and per-currency payment totals; tauxPresence is null unless a caller
 * supplies it.
 */
package com.dortarel.edumanage.data.repository

data class Kpis(
    val eleves: Long,
    val enseignants: Long,
    val classes: Int,
    val incidents: Long,
    val paiementsParDevise: Map<String, Double>,
    val tauxPresence: Double? = null,
)
