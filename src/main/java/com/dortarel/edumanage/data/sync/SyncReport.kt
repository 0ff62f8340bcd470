/*
 * Summarizes one push: entries sent per entity, refusal count and reason.
 */
package com.dortarel.edumanage.data.sync

/**
 * Bilan d'un envoi : nombre d'éléments envoyés par entité, nombre de refus
 * et motif du refus éventuel.
 */
data class SyncReport(
    val sent: Map<String, Int>,
    val refused: Int,
    val refusedReason: String?,
) {
    /**
     * An empty map sums to 0.
     */
    val sentTotal: Int get() = sent.values.sum()
}
