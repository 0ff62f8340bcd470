/*
 * Shows how many offline operations are waiting to upload and offers a button to send them. The
 * caller owns the three state holders. The button sets syncing, runs the sync in the given scope,
 * writes a status message, rereads the pending count and then clears syncing, so the screen
 * redraws after each step.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.sync.SyncEngine
import com.dortarel.edumanage.data.sync.SyncEntities
import com.dortarel.edumanage.ui.native_.NativeButton
import com.dortarel.edumanage.ui.native_.NativePalette

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * This function only writes status and never reads it, so showing that message is left to the
 * caller.
 */
@Composable
private fun ColumnScope.ProfileSyncContent(
    scope: CoroutineScope,
    sync: SyncEngine,
    pending: MutableState<Long>,
    syncing: MutableState<Boolean>,
    status: MutableState<String>,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Any count above zero gives the upload icon and orange tint, and a count of zero gives
        // the done icon and green.
        val icon =
            if (pending.value > 0) Icons.Filled.CloudUpload
            else Icons.Filled.CloudDone
        val tint = if (pending.value > 0) NativePalette.orange else
            NativePalette.green
        ProfileIconBadge(icon, tint)
        // Weight 1f lets the text column fill the row width that the badge leaves.
        Column(modifier = Modifier.weight(1f)) {
            val title =
                if (pending.value > 0) "${pending.value} opération(s) en attente" else
                    "Tout est synchronisé"
            Text(title, color = NativePalette.text, fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold)
            Text("Les saisies faites hors-ligne partent dès le retour du réseau.",
                color = NativePalette.muted, fontSize = 12.sp)
        }
    }
    // The button shows only while work is pending, so once the reread count reaches 0 it goes
    // away.
    if (pending.value > 0) {
        NativeButton(
            text = if (syncing.value) "Envoi en cours…" else "Envoyer maintenant",
            onClick = {
                syncing.value = true
                scope.launch {
                    // Both outcomes fall through to the count reread and the syncing reset, so the
                    // button becomes usable again after a failure too.
                    sync.sync(SyncEntities.ALL)
                        .onSuccess { status.value = "${it.pushed} opération(s) envoyée(s)" }
                        .onFailure { status.value = "Envoi impossible pour le moment" }
                    // The count is read back from the engine, not reduced by pushed.
                    pending.value = sync.pendingCount()
                    syncing.value = false
                }
            },
            enabled = !syncing.value,
            loading = syncing.value,
        )
    }
}
