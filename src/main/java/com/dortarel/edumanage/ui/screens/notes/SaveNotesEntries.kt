/*
 * Checks the entered cotes against the roster, stores the valid ones locally, then runs a "notes"
 * sync and reports the outcome through the message callbacks. setSaving(false) is called on both
 * the rejection path and the completion path.
 */
package com.dortarel.edumanage.ui.screens.notes

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.Color

import com.dortarel.edumanage.data.repository.DataRepository
import com.dortarel.edumanage.data.repository.NoteMark
import com.dortarel.edumanage.data.repository.RosterEntry
import com.dortarel.edumanage.data.repository.TeachingSlot
import com.dortarel.edumanage.data.sync.SyncEngine
import com.dortarel.edumanage.ui.theme.EduColors

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveNotesEntries(
    repo: DataRepository, syncEngine: SyncEngine, slot: TeachingSlot,
    periodCode: String, dateStr: String,
    roster: List<RosterEntry>, cotes: SnapshotStateMap<Int, String>,
    maxCote: Double, effectiveIdAttrib: Int,
    setSaving: (Boolean) -> Unit, setMessage: (String) -> Unit, setMessageColor: (Color) -> Unit,
) {
    // Entries that are missing, non-numeric or outside 0..maxCote are dropped silently; with
    // maxCote 20, "15" is kept while "25" and "abc" are skipped.
    val marks = roster.mapNotNull { e ->
        val raw = cotes[e.idinscription]?.toDoubleOrNull()
        if (raw != null && raw >= 0 && raw <= maxCote) NoteMark(e.idinscription, raw) else null
    }
    // The save is refused only when nothing valid remains, so a mix of entries saves just the
    // valid ones.
    if (marks.isEmpty()) {
        setSaving(false); setMessageColor(EduColors.red)
        setMessage("Saisissez des cotes >= 0 et <= $maxCote."); return
    }
    // effectiveIdAttrib vient de l'API live (idattrib réel) ; à défaut, l'idattrib du créneau.
    repo.saveNotes(effectiveIdAttrib, periodCode, dateStr, marks, slot.annee)
    // The sync runs on Dispatchers.Default and covers only the "notes" stream.
    val res = withContext(Dispatchers.Default) { syncEngine.sync(listOf("notes")) }
    setSaving(false); setMessageColor(EduColors.green)
    val push = res.getOrNull()
    // A failed sync still shows green because the marks are already saved locally, and the text
    // then says they were stored offline.
    setMessage(push?.let { "${marks.size} note(s) · ${it.pushed} envoyée(s)" } ?: "${marks.size} note(s) enregistrée(s) hors-ligne")
}
