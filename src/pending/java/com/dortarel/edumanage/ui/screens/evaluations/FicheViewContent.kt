/*
 * Renders the evaluation fiche view inside a caller's column: an optional notice, then either an
 * error with a retry action, a loading indicator, or the full fiche. The full fiche shows a
 * summary card, a row of four KPIs, per-period averages, edit and save controls, hints, the
 * detailed table and a legend. All mutable state comes from the caller as Compose state holders.
 * This view only flips flags, bumps the reload counter and clears edits. The invalid set and
 * savingState are read here but never changed.
 */
package com.dortarel.edumanage.ui.screens.evaluations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.network.CzFiche
import com.dortarel.edumanage.data.network.CzPeriode
import com.dortarel.edumanage.ui.native_.NativeButton
import com.dortarel.edumanage.ui.native_.NativeCard
import com.dortarel.edumanage.ui.native_.NativeLoading
import com.dortarel.edumanage.ui.native_.NativeNotice
import com.dortarel.edumanage.ui.native_.NativePalette

/** CentralisationScreen — vue fiche : KPIs, actions de saisie, tableau détaillé, légende. */
private class FicheViewContent(
    private val fiche: CzFiche?,
    private val invalid: Set<String>,
    private val edits: SnapshotStateMap<String, String>,
    private val noticeState: MutableState<Pair<String, Boolean>?>,
    private val errorState: MutableState<String?>,
    private val reloadState: MutableState<Int>,
    private val editingState: MutableState<Boolean>,
    private val savingState: MutableState<Boolean>,
    private val confirmSaveState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(nativePage: ColumnScope) {
        // A non-null notice is shown above everything else, whichever branch below runs.
        val notice = noticeState.value
        if (notice != null) {
            NativeNotice(notice.first, notice.second)
        }
        // The error only replaces the content while no fiche is loaded; once a fiche exists,
        // errorState is ignored here.
        if (errorState.value != null && fiche == null) {
            // Retry increments reloadState, so every tap produces a new value, even when the same
            // error comes back.
            NativeNotice(
                errorState.value.orEmpty(),
                true,
                { reloadState.value = reloadState.value + 1 }
            )
        } else if (fiche == null) {
            NativeLoading(5, "Préparation de la fiche")
        } else {
            // A local non-null copy for use in the composable lambdas below.
            val fiche1 = fiche
            NativeCard {
                FicheViewCardContent(fiche1)(this)
            }
            // Each KPI gets weight 1, so the four share the row width equally.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                val weight: Modifier = Modifier.weight(1.0f)
                val effectif = fiche1.stats.effectif.toString()
                val blue = NativePalette.blue
                Kpi("Effectif", effectif, blue, weight)
                val weight2: Modifier = Modifier.weight(1.0f)
                val evalues = fiche1.stats.evalues.toString()
                val purple = NativePalette.purple
                Kpi("Évalués", evalues, purple, weight2)
                val weight3: Modifier = Modifier.weight(1.0f)
                val reussite = fiche1.stats.reussite.toString()
                val green = NativePalette.green
                Kpi("Réussite", reussite, green, weight3)
                val weight4: Modifier = Modifier.weight(1.0f)
                val concat = fmt(fiche1.stats.moyennePourcentage) + " %"
                val orange = NativePalette.orange
                Kpi("Moyenne", concat, orange, weight4)
            }
            // The list follows the order of fiche1.periodes and keeps only periods that have an
            // average. For example, with periods T1, T2, T3 and averages for T1 and T3 only, it
            // reads "T1 x/max · T3 y/max". Averages whose code matches no period are never shown.
            if (fiche1.stats.moyennesPeriodes.isNotEmpty()) {
                val says = fiche1.periodes
                val destination = arrayListOf<CzPeriode>()
                for (`element` in says) {
                    if (fiche1.stats.moyennesPeriodes.containsKey(`element`.code)) {
                        destination.add(`element`)
                    }
                }
                val value = destination.joinToString(
                    separator = " · ",
                    transform = { p: CzPeriode ->
                        p.nom + " " +
                                fmt(fiche1.stats.moyennesPeriodes[p.code] ?: 0.0) +
                                "/" +
                                fmt(p.max)
                    }
                )
                Text(
                    text = "Moyennes : $value",
                    color = NativePalette.muted,
                    fontSize = 12.sp
                )
            }
            // Edit controls appear only when at least one period allows entry.
            if (fiche1.periodes.any({ it.saisie })) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    val weight: Modifier = Modifier.weight(1.0f)
                    // Entering edit mode also dismisses any current notice.
                    if (!editingState.value) {
                        NativeButton(
                            "Modifier les notes",
                            { editingState.value = true; noticeState.value = null },
                            weight
                        )
                    } else {
                        val label: String
                        if (savingState.value) {
                            label = "Enregistrement…"
                        } else {
                            // The label counts only non-blank edits. For edits {a:"12", b:"", c:"
                            // "}, it reads "Enregistrer (1)". The enabled check below uses
                            // edits.isNotEmpty, so blank-only entries still enable the button.
                            var filled = 0
                            for (`element` in edits.entries) {
                                if (!`element`.value.isBlank()) {
                                    ++filled
                                }
                            }
                            label = "Enregistrer ($filled)"
                        }
                        // Saving needs no save in progress, at least one edit entry and no
                        // out-of-range keys. The button only sets confirmSaveState and does not
                        // save directly.
                        val enabled = !savingState.value && edits.isNotEmpty() && invalid.isEmpty()
                        NativeButton(
                            label,
                            { confirmSaveState.value = true },
                            weight,
                            enabled,
                            savingState.value
                        )
                        // Cancel discards every pending edit and leaves edit mode in one click.
                        TextButton(onClick = { edits.clear(); editingState.value = false }) {
                            Text("Annuler")
                        }
                    }
                }
            }
            if (editingState.value) {
                NativeNotice(
                    "Touchez une case d'une période ouverte pour saisir la note. Les colonnes grisées sont verrouillées."
                )
            }
            // The count comes from the invalid set supplied by the caller.
            if (invalid.isNotEmpty()) {
                NativeNotice(
                    invalid.size.toString() + " note(s) hors limites (en rouge).",
                    true
                )
            }
            // The table gets the same edits map. Because it is a snapshot map, entries typed there
            // recompose the counter and the enabled state above.
            FicheTable(fiche1, editingState.value, edits)
            Legend()
        }
    }
}
