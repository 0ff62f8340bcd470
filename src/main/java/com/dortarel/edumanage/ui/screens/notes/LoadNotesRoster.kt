/*
 * Fills the notes screen for one teaching slot and period, preferring live API grades and falling
 * back to local repository data. Results go out through the three setter callbacks and the shared
 * cotes map keyed by idinscription, which the screen then edits.
 */
package com.dortarel.edumanage.ui.screens.notes

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.repository.DataRepository
import com.dortarel.edumanage.data.repository.RosterEntry
import com.dortarel.edumanage.data.repository.TeachingSlot

internal suspend fun loadNotesRoster(
    api: EduApiClient,
    slot: TeachingSlot, periodCode: String,
    repo: DataRepository,
    cotes: SnapshotStateMap<Int, String>,
    setRoster: (List<RosterEntry>) -> Unit,
    setMaxCote: (Double) -> Unit,
    setEffective: (Int) -> Unit,
) {
    // 1) API live — source de vérité : élèves + MaxCote + idattrib effectif.
    val remote = api.academicsGrades(slot.codeSalle, slot.codeCours, periodCode).getOrNull()
    // An API failure (getOrNull gives null) and an empty student list both fall through to the
    // local path.
    if (remote != null && remote.eleves.isNotEmpty()) {
        setMaxCote(remote.maxCote)
        // An API idAttrib of 0 or below keeps the slot's own value; for example, remote 0 and slot
        // 17 gives 17.
        setEffective(if (remote.idAttrib > 0) remote.idAttrib else slot.idAttrib)
        setRoster(remote.eleves.map { RosterEntry(it.idinscription, it.matricule, it.fullName) })
        // Clearing first drops cotes left from an earlier slot or period, and students without a
        // cote get no entry.
        cotes.clear()
        remote.eleves.forEach { e -> e.cote?.let { cotes[e.idinscription] = formatCote(it) } }
        return
    }
    // 2) Repli local quand l'API ne répond pas ou ne renvoie aucun élève.
    setMaxCote(repo.maxCoteForSlot(slot, periodCode))
    setEffective(slot.idAttrib)
    val roster = repo.rosterForSlot(slot)
    setRoster(roster)
    // Only marks for this roster's idinscription values are requested.
    val existing = repo.existingNoteMarks(slot.idAttrib, periodCode, roster.map { e -> e.idinscription }.toSet())
    cotes.clear()
    roster.forEach { e -> existing[e.idinscription]?.let { cotes[e.idinscription] = formatCote(it) } }
}
