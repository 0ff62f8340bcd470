/*
 * Holds one student's serializable results: per-period totals, percentages and ranks are parallel
 * lists read by period minus one, alongside annual figures and a mention defaulting to "—".
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

// ── Résultat par élève ────────────────────────────────────────────────────────
@Serializable
data class SecEleveResultat(
    val matricule: String       = "",
    val nom: String             = "",
    val sexe: String            = "",
    val notes: List<SecNote>    = emptyList(),
    val totaux: List<Double?>   = emptyList(),
    val pct: List<Double?>      = emptyList(),
    val rangs: List<Int?>       = emptyList(),
    val totalAnnuel: Double?    = null,
    val pctAnnuel: Double?      = null,
    val rangAnnuel: Int?        = null,
    val mention: String         = "—"
) {
    /** Total de la période t (1-indexé) */
    fun total(t: Int): Double?    = totaux.getOrNull(t - 1)
    /**
     * Period t reads index t-1, so t=0 or t beyond the list gives null, the same as a stored null
     * entry.
     */
    fun pourcent(t: Int): Double? = pct.getOrNull(t - 1)
    /**
     * Same period-to-index rule as total and pourcent.
     */
    fun rang(t: Int): Int?        = rangs.getOrNull(t - 1)
    /**
     * Returns the first SecNote whose m and t match, so later duplicates are ignored; null when
     * none match.
     */
    fun note(matiere: Int, t: Int): SecNote? =
        notes.firstOrNull { it.m == matiere && it.t == t }
}
