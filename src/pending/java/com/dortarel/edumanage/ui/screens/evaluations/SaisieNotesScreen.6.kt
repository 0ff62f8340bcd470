package com.dortarel.edumanage.ui.screens.evaluations

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.network.ApiHttpException
import com.dortarel.edumanage.data.network.SaisieNotesRepository
import com.dortarel.edumanage.data.network.SnCours
import com.dortarel.edumanage.data.network.SnFiche
import com.dortarel.edumanage.data.network.userFacingMessage
import com.dortarel.edumanage.ui.native_.NativePalette
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private fun ficheValue(state: MutableState<SnFiche?>): SnFiche? = state.value
private fun flagValue(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value
private fun setFlag(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }
private fun textValue(state: MutableState<String>): String = state.value
private fun intValue(state: androidx.compose.runtime.MutableIntState): Int = state.intValue
private fun readSearch(state: MutableState<String>): String = state.value
private fun readPeriod(state: MutableState<String>): String = state.value
private fun readFilter(state: MutableState<String>): String = state.value
private fun jobValue(state: MutableState<Job?>): Job? = state.value
private fun readMessage(state: MutableState<String>): String = state.value

// Debounced push: waits 1.2 s after the last edit, then sends the local drafts.
private fun pushSoon(
    scope: CoroutineScope,
    state: MutableState<Job?>,
    repository: SaisieNotesRepository,
    cours: SnCours,
    per: String,
    rowStates: SnapshotStateMap<String, RowState>,
    errors: SnapshotStateMap<String, String>,
    syncMessage: MutableState<String>,
) {
    // Cancelling the pending job restarts the wait on every edit, so a burst of edits triggers one
    // sync.
    jobValue(state)?.cancel()
    // The job is stored so that the next call can cancel it; a cancel that lands during the delay
    // sends nothing.
    setPushJob(state, scope.launch {
        delay(1200)
        // Draft keys are captured before syncing so that the same rows can be returned to DRAFT if
        // the sync fails.
        val drafts = repository.drafts(cours.idAttrib, per)
        drafts.keys.forEach { rowStates[it] = RowState.SENDING }
        val outcome = repository.sync(cours.idAttrib, per)
        outcome.onSuccess { results ->
            results.forEach { result ->
                if (result.ok) {
                    rowStates[result.matricule] = RowState.SAVED
                    // A successful row drops any earlier error text so that a stale error is not
                    // shown again.
                    errors.remove(result.matricule)
                } else {
                    rowStates[result.matricule] = RowState.ERROR
                    errors[result.matricule] = result.message
                }
            }
            // If every row was rejected, the previous sync message stays as it was.
            if (results.any { it.ok }) setLastSyncMessage(syncMessage, "Enregistré automatiquement")
        }.onFailure { error ->
            drafts.keys.forEach { if (rowStates[it] == RowState.SENDING) rowStates[it] = RowState.DRAFT }
            // Only rows still in SENDING fall back to DRAFT; rows whose state changed during the
            // request keep it. An ApiHttpException shows its own message, and any other failure is
            // reported as offline.
            setLastSyncMessage(
                syncMessage,
                if (error is ApiHttpException) error.userFacingMessage() else "Hors connexion : brouillon gardé, envoi automatique au retour du réseau.",
            )
        }
    })
}

@Composable
private fun InfoRow(title: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(title, color = NativePalette.Muted, fontSize = 13.sp)
        // The start padding keeps a long value from touching the title, and the value stays
        // right-aligned.
        Text(value, color = NativePalette.Text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.End, modifier = Modifier.padding(start = 10.dp))
    }
}

@Composable
private fun Stat(label: String, value: String, color: Color, modifier: Modifier) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(NativePalette.soft(color))
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Value and label are held to one line each, so long text is cut off rather than growing
        // the tile.
        Text(value, color = NativePalette.ink(color), fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        Text(label, color = NativePalette.Muted, fontSize = 10.sp, maxLines = 1)
    }
}
