package com.dortarel.edumanage.ui.screens.evaluations

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudUpload
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.network.SaisieNotesRepository
import com.dortarel.edumanage.data.network.SnCours
import com.dortarel.edumanage.data.network.SnMineduc
import com.dortarel.edumanage.ui.native_.NativeCard
import com.dortarel.edumanage.ui.native_.NativeNotice
import com.dortarel.edumanage.ui.native_.NativePalette
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Back-arrow behaviour: unwind sub-levels before leaving the module. */
private fun handleBack(
    onBack: () -> Unit,
    mineducState: MutableState<SnMineduc?>,
    coursState: MutableState<SnCours?>,
    clearCountState: MutableIntState,
    textState: MutableState<String?>,
) {
    var selectedMineduc by mineducState
    var selectedCours by coursState
    var clearCount by clearCountState
    var selectedText by textState
    // Only one level unwinds per press, innermost first: the Mineduc item, then the course, then
    // the text, and the module is left only when all three are null.
    when {
        selectedMineduc != null -> selectedMineduc = null
        // clearCount is bumped only when a course is cleared, never on the other branches.
        selectedCours != null -> { selectedCours = null; clearCount++ }
        selectedText != null -> selectedText = null
        else -> onBack()
    }
}

@Composable
private fun DraftBanner(repository: SaisieNotesRepository, offline: Boolean, onSynced: () -> Unit) {
    val scope = rememberCoroutineScope()
    var pending by remember { mutableIntStateOf(repository.pendingCount()) }
    var syncing by remember { mutableStateOf(false) }

    // Retries pending drafts every 20 seconds.
    LaunchedEffect(Unit) {
        while (true) {
            pending = repository.pendingCount()
            // The check on syncing keeps the loop from running syncAll while a manual send is
            // still running.
            if (pending > 0 && !syncing) {
                syncing = true
                val sent = repository.syncAll()
                // onSynced fires only when at least one draft was sent.
                if (sent > 0) onSynced()
                pending = repository.pendingCount()
                syncing = false
            }
            // The first check runs immediately and the wait starts after the sync returns, so the
            // real interval is 20 seconds plus the sync time.
            delay(20_000)
        }
    }

    if (offline) {
        NativeNotice(
            "Hors connexion : dernières données reçues. Vos notes sont gardées en brouillon et partiront automatiquement.",
        )
    }
    if (pending > 0) {
        NativeCard(borderColor = NativePalette.orange) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.CloudUpload, null, tint = NativePalette.ink(NativePalette.orange))
                Text("$pending note(s) en attente d’envoi", Modifier.weight(1f), color = NativePalette.text, fontSize = 13.sp)
                Text(
                    if (syncing) "Envoi…" else "Envoyer",
                    modifier = Modifier.clickable(enabled = !syncing) {
                        // The flag is set before the coroutine starts, so the button is disabled
                        // at once and the timed loop skips its own sync until this send finishes.
                        syncing = true
                        scope.launch {
                            val sent = repository.syncAll()
                            if (sent > 0) onSynced()
                            pending = repository.pendingCount()
                            syncing = false
                        }
                    },
                    color = NativePalette.blue, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
