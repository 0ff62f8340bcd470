/*
 * Renders the grade-entry body for one teaching slot and period, showing a loading indicator, one
 * of two empty states, or the full entry form. State is hoisted: the caller owns the MutableState
 * holders and the cotes map, and this body reads and writes them directly through the search
 * field, filter chips, clear button and save button. The caller computes filtered, saisies and
 * moyenne, and this body only displays them. Saving runs in the caller's coroutine scope and
 * receives the same holders, so results reach the UI through shared state rather than return
 * values.
 */
package com.dortarel.edumanage.ui.screens.notes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.repository.DataRepository
import com.dortarel.edumanage.data.repository.RosterEntry
import com.dortarel.edumanage.data.repository.TeachingSlot
import com.dortarel.edumanage.data.sync.SyncEngine
import com.dortarel.edumanage.ui.components.EduAutoBanner
import com.dortarel.edumanage.ui.components.EduCard
import com.dortarel.edumanage.ui.components.EduChip
import com.dortarel.edumanage.ui.components.EduEmptyState
import com.dortarel.edumanage.ui.components.EduLoading
import com.dortarel.edumanage.ui.components.EduPrimaryButton
import com.dortarel.edumanage.ui.components.EduSearchField
import com.dortarel.edumanage.ui.components.EduSecondaryButton
import com.dortarel.edumanage.ui.components.uniqueItems
import com.dortarel.edumanage.ui.theme.EduColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Extension on ColumnScope so the list below can use weight to take the space left between the
 * header controls and the save button.
 */
@Composable
private fun ColumnScope.NotesEntryEvaluatedBody(
    slot: TeachingSlot,
    periodName: String,
    maxCote: MutableState<Double>,
    locked: Boolean,
    roster: MutableState<List<RosterEntry>>,
    query: MutableState<String>,
    statusFilter: MutableState<String>,
    filtered: List<RosterEntry>,
    cotes: SnapshotStateMap<Int, String>,
    saving: MutableState<Boolean>,
    saisies: Int,
    effectiveIdAttrib: MutableState<Int>,
    periodCode: String,
    dateStr: String,
    message: MutableState<String?>,
    loading: MutableState<Boolean>,
    messageColor: MutableState<Color>,
    sync: SyncEngine,
    moyenne: Double?,
    scope: CoroutineScope,
    repo: DataRepository,
) {
    // Checks run in priority order. Loading wins, so a previous roster never flashes. The
    // non-graded check comes before the empty-roster check, so an excluded course shows the
    // exclusion message even when nobody is enrolled.
    if (loading.value) {
        EduLoading("Récupération de la liste des élèves…")
    } else if (maxCote.value <= 0.0) {
        // A non-positive maximum means the course is not graded in this period
        EduEmptyState(
            "Cours exclu des examens",
            "Ce cours n'est pas évalué pendant la période d'examen en cours.",
            Icons.Outlined.EditNote,
        )
    } else if (roster.value.isEmpty()) {
        EduEmptyState(
            "Classe sans élève",
            "Aucun inscrit en ${slot.nomSalle} pour ${slot.annee}.",
            Icons.Outlined.EditNote,
        )
    } else {
        EntryHero(slot.nomSalle, periodName, maxCote.value, saisies, roster.value.size, moyenne)
        // A locked period keeps the whole form visible and only adds this notice. The lock is also
        // passed to each row and disables saving.
        if (locked) {
            EduCard(padding = PaddingValues(12.dp), background = EduColors.red) { LockedNotice(periodName) }
        }
        EduSearchField(query.value, { query.value = it }, Modifier.fillMaxWidth(), "Rechercher un élève…")
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Only the three strings "all", "evaluated" and "not_evaluated" are ever written to
            // statusFilter here. A chip reads as selected when statusFilter holds its exact
            // string.
            EduChip("Tous", statusFilter.value == "all", { statusFilter.value = "all" })
            EduChip("Évalués", statusFilter.value == "evaluated", { statusFilter.value = "evaluated" }, EduColors.green)
            EduChip("Non évalués", statusFilter.value == "not_evaluated", { statusFilter.value = "not_evaluated" }, EduColors.amber)
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Compares the visible count with the full roster. For example, a query matching 3 of
            // 25 pupils shows "3 affiché(s) sur 25".
            Text(
                "${filtered.size} affiché(s) sur ${roster.value.size}",
                color = EduColors.textMuted,
                fontSize = 12.sp,
            )
            // Clears every typed grade, including rows hidden by the current search or filter. It
            // is not disabled when the period is locked.
            EduSecondaryButton("Effacer", { cotes.clear() }, Modifier.width(110.dp))
        }
        EduAutoBanner(message.value, messageColor.value, Icons.Rounded.CheckCircle) { message.value = null }

        LazyColumn(
            Modifier
                .fillMaxWidth()
                .weight(1f),
            contentPadding = PaddingValues(bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Rows are keyed by idinscription, so Compose keeps each row's identity stable while
            // filtering changes the list.
            uniqueItems(filtered, { it.idinscription }) {
                NotesEntryItem(
                    entry = it,
                    cotes = cotes,
                    locked = locked,
                    maxCote = maxCote.value,
                )
            }
        }

        // A lock overrides the saving label. The button is enabled only with at least one entry,
        // no save in progress and no lock, so saisies = 0 disables it.
        EduPrimaryButton(
            text = when {
                locked -> "Saisie verrouillée"
                saving.value -> "Enregistrement…"
                else -> "Enregistrer $saisies note(s)"
            },
            onClick = {
                saving.value = true
                message.value = null
                scope.launch {
                    // saving is set and message cleared before launching, so the button disables
                    // and shows its loader at once, which prevents a second tap from starting
                    // another save. saving is not reset here; it is handed to saveNotes along with
                    // message and messageColor.
                    saveNotes(repo, periodCode, dateStr, slot, roster, cotes, maxCote, messageColor, effectiveIdAttrib, message, saving, sync)
                }
            },
            enabled = saisies > 0 && !saving.value && !locked,
            loading = saving.value,
            icon = Icons.Rounded.Save,
        )
    }
}
