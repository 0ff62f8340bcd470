/*
 * Shows the offline-sync status of a profile card from three shared Compose states and lets the
 * user start a sync by hand. The pending count picks the icon, its colour, the headline and
 * whether a send button appears. The syncing flag drives that button's label, enabled flag and
 * spinner. A tap sets syncing first, then launches runSyncEngine in the supplied scope, passing it
 * the engine and the same state holders this view reads.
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
import com.dortarel.edumanage.ui.native_.NativeButton
import com.dortarel.edumanage.ui.native_.NativePalette
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ProfileScreenSyncStatus(
    private val scope: CoroutineScope,
    private val sync: SyncEngine,
    private val pending: MutableState<Long>,
    private val syncing: MutableState<Boolean>,
    private val status: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        cardScope: ColumnScope,
    ) {
        Row(Modifier, Arrangement.spacedBy(12.dp), Alignment.CenterVertically) {
            // Any count above zero, such as 3, gives the orange upload icon; zero or a negative
            // count gives the green done icon.
            ProfileIconBadge(
                if (pending.value > 0) {
                    Icons.Filled.CloudUpload
                } else {
                    Icons.Filled.CloudDone
                },
                if (pending.value > 0) {
                    NativePalette.orange
                } else {
                    NativePalette.green
                },
            )
            Column(
                Modifier.weight(1.0f),
                Arrangement.Top,
                Alignment.Start,
            ) {
                // With pending at 3 the headline reads "3 opération(s) en attente".
                Text(
                    text = if (pending.value > 0) {
                        "${pending.value} opération(s) en attente"
                    } else {
                        "Tout est synchronisé"
                    },
                    color = NativePalette.text,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = "Les saisies faites hors-ligne partent dès le retour du réseau.",
                    color = NativePalette.muted,
                    fontSize = 12.sp,
                )
            }
        }
        if (pending.value > 0) {
            // The click sets syncing to true before the coroutine starts, so the next
            // recomposition already disables the button and a second tap cannot launch another
            // sync.
            NativeButton(
                text = if (syncing.value) {
                    "Envoi en cours…"
                } else {
                    "Envoyer maintenant"
                },
                onClick = {
                    syncing.value = true
                    scope.launch {
                        // The run gets the very state holders this block reads, so any value it
                        // writes to them recomposes this view.
                        runSyncEngine(sync, status, pending, syncing)
                    }
                },
                enabled = !syncing.value,
                loading = syncing.value,
            )
        }
    }
}
