/*
 * Loads the student roster for the selected class and records a roll call for it. saveRoster turns
 * the roster and the status and motif maps, both keyed by matricule, into marks. It stores them
 * through the repository, then runs a sync and reports the outcome through the shared saving and
 * message state. refreshTick is bumped last so that observers reload after the save.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.repository.ClassOption
import com.dortarel.edumanage.data.repository.DataRepository
import com.dortarel.edumanage.data.repository.PresenceMark
import com.dortarel.edumanage.data.repository.Student
import com.dortarel.edumanage.data.sync.SyncEngine

/**
 * Returns an empty list when no class is selected; otherwise it asks rosterFor for the selected
 * class code.
 */
internal suspend fun loadRoster(
    selectedClass: MutableState<ClassOption?>,
    api: EduApiClient,
    repository: DataRepository,
    year: MutableState<String>,
): List<Student> =
    selectedClass.value?.let { rosterFor(api, repository, year, it.code) } ?: emptyList()

// Students without an explicit status are saved as PRESENT; the sync result picks the status message.
internal suspend fun saveRoster(
    repository: DataRepository,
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
    // Builds one mark per roster student, in roster order; a motif such as "  retard " is stored
    // as "retard", and a missing one is stored as an empty string.
    val marks = roster.value.map { student ->
        PresenceMark(
            student.matricule,
            statuses[student.matricule] ?: "PRESENT",
            (motifs[student.matricule] ?: "").trim()
        )
    }
    repository.savePresences(
        dateStr,
        heureStr,
        marks,
        periodCode.value,
        sessionIndex.value,
        year.value,
        lockAfterSave.value
    )
    // The sync runs only after the local save returns, so the marks it can push are already
    // stored.
    val result = sync.sync(listOf("presence", "discipline"))
    saving.value = false
    // A failed result gives null here, which selects the offline message, so a sync failure does
    // not throw.
    message.value = result.getOrNull()?.let {
        "Appel sauvegardé (${it.pushed} envoyé(s), ${it.pending} en attente)"
    } ?: "Appel enregistré hors-ligne, synchronisation différée."
    // Incrementing gives a new value on every save, so anything keyed on refreshTick runs again
    // even after two saves in a row.
    refreshTick.value = refreshTick.value + 1
}
