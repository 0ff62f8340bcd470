package com.dortarel.edumanage.data.repository

/** Un frais du relevé d'un élève : montant dû et déjà payé, dans la devise du frais. */
data class FeeLine(val fee: OfflineFee, val due: Double, val paid: Double) {
    /** Reste à payer, jamais négatif (un trop-perçu ne se reporte pas). */
    val rest: Double get() = roundToCents((due - paid).coerceAtLeast(0.0))
}
