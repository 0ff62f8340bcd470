/*
 * Saves the current roll call: it builds one mark per roster student, stores the marks through the
 * repository, then tries to sync and reports the result. The saving flag, the message and the
 * refresh counter change only after the repository call returns.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.dortarel.edumanage.data.repository.DataRepository
import com.dortarel.edumanage.data.repository.PresenceMark
import com.dortarel.edumanage.data.repository.Student
import com.dortarel.edumanage.data.sync.SyncEngine

private suspend fun saveAttendance(
    repo: DataRepository,
    dateStr: String,
    heureStr: String,
    sync: SyncEngine,
    roster: MutableState<List<Student>>,
    statuses: SnapshotStateMap<String, String>,
    motifs: SnapshotStateMap<String, String>,
    periodCode: MutableState<String>,
    sessionIndex: MutableState<Int>,
    year: MutableState<String>,
    lockAfterSave: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    message: MutableState<String>,
    refreshTick: MutableState<Int>,
) {
    // Students missing from a map default to PRESENT and an empty motif, and motifs are trimmed,
    // so "  retard " is stored as "retard".
    val marks = roster.value.map { s ->
        PresenceMark(s.matricule, statuses[s.matricule] ?: "PRESENT", (motifs[s.matricule] ?: "").trim())
    }
    repo.savePresences(
        date = dateStr, heure = heureStr, marks = marks, periodCode = periodCode.value,
        sessionIndex = sessionIndex.value, year = year.value, lockAfter = lockAfterSave.value,
    )
    // Synchronise "presence" et "discipline" ; en cas d'échec, message hors-ligne.
    val sum = sync.sync(listOf("presence", "discipline")).getOrNull()
    saving.value = false
    // A null summary means the sync failed and gives the offline text; otherwise, for example, 5
    // pushed and 2 pending are shown as counts.
    message.value = if (sum != null) "Appel sauvegardé (${sum.pushed} envoyé(s), ${sum.pending} en attente)"
    else "Appel enregistré hors-ligne, synchronisation différée."
    // Each save moves the counter on by one, for example from 3 to 4.
    refreshTick.value++
}
