/*
 * Shows the synchronisation centre. It takes SyncEngine, AppPreferences and ConfigStore from Koin,
 * builds a SyncCenterViewModel from the engine and preferences, and redraws whenever the model's
 * state flow emits. The top card shows the count of unconfirmed operations, the last success time
 * and the last summary, with a button that starts a full sync. Error and quarantine banners
 * follow, then the list of operations. Tapping an operation card opens its details, where an
 * operation in error can be retried on its own by id.
 */
package com.dortarel.edumanage.ui.screens.sync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dortarel.edumanage.data.config.ConfigStore
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.data.sync.OperationStatus
import com.dortarel.edumanage.data.sync.SyncEngine
import com.dortarel.edumanage.ui.components.EduBanner
import com.dortarel.edumanage.ui.components.EduCard
import com.dortarel.edumanage.ui.components.EduPrimaryButton
import com.dortarel.edumanage.ui.components.EduScreenScaffold
import com.dortarel.edumanage.ui.components.EduSecondaryButton
import com.dortarel.edumanage.ui.components.EduStatusPill
import com.dortarel.edumanage.ui.components.uniqueItems
import com.dortarel.edumanage.ui.theme.EduColors
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import org.koin.compose.getKoin

@Composable
fun SyncCenterScreen(onBack: () -> Unit) {
    val koin = getKoin()
    // remember keeps the same instances across recompositions, so the viewModel factory below
    // always receives the same dependencies. The factory only runs when no model exists yet for
    // this owner.
    val engine = remember { koin.get<SyncEngine>() }
    val preferences = remember { koin.get<AppPreferences>() }
    val store = remember { koin.get<ConfigStore>() }
    val model: SyncCenterViewModel = viewModel { SyncCenterViewModel(engine, preferences) }
    val state by model.state.collectAsState()
    val context = state.context
    val operations = state.operations
    val pending = state.pending
    val unassigned = state.unassigned
    // Id of the operation whose details are shown; reset when the context changes.
    var expanded by remember(context) { mutableStateOf<Long?>(null) }
    val busy = state.busy
    val currentState = state.sync
    // store.load() runs on every recomposition, and its ecoleNom, or null, becomes the scaffold's
    // school label.
    EduScreenScaffold("Centre de synchronisation", onBack, store.load()?.ecoleNom, false) {
        LazyColumn(Modifier.fillMaxSize(), verticalArrangement=Arrangement.spacedBy(12.dp)) {
            item { EduCard {
                Text("$pending opération(s) non confirmée(s)", color=EduColors.textPrimary)
                // lastSuccessAt is in epoch milliseconds and is converted to the device's local
                // time. The 'T' between date and time in the ISO text is replaced by a space, and
                // "aucun" is shown when there is no state or no success yet.
                Text("Dernier succès de cette session : ${currentState?.lastSuccessAt?.let { Instant.fromEpochMilliseconds(it).toLocalDateTime(TimeZone.currentSystemDefault()).toString().replace('T',' ') } ?: "aucun"}", color=EduColors.textSecondary)
                currentState?.lastSummary?.let { Text("${it.pushed} envoi(s) confirmé(s) · ${it.pulled} donnée(s) reçue(s)", color=EduColors.textSecondary) }
                // The button stays disabled while a sync runs, while the state is still loading,
                // or when the context equals "signed-out".
                EduPrimaryButton(if (busy) "Synchronisation en cours…" else "Synchroniser maintenant", { model.synchronize() }, enabled=!busy && !state.loading && context!="signed-out", loading=busy)
            } }
            currentState?.error?.let { item { EduBanner(it, color=EduColors.red) } }
            if (unassigned>0) item { EduBanner("$unassigned opération(s) ancienne(s) sont conservées en quarantaine. Leur propriétaire doit être vérifié avant tout envoi. Contactez l’administration.", color=EduColors.amber) }
            item { SyncCenterRecentOperationsTitle() }
            if (operations.isEmpty()) item { SyncCenterEmptyState() }
            // Items are keyed by operation id, so the expanded card follows its operation rather
            // than its position in the list.
            uniqueItems(operations, key={it.id}) { op ->
                val status = OperationStatus(op.statut, op.server_id)
                // Tapping the open card closes it, and tapping another card moves the selection,
                // so at most one card shows details at a time.
                EduCard(onClick={expanded = if (expanded == op.id) null else op.id}) {
                    Text("${op.entity} · ${op.operation}", color=EduColors.textPrimary)
                    EduStatusPill(status.label, if(status.confirmed)EduColors.green else EduColors.amber)
                    op.error_message?.let { Text(it, color=EduColors.red) }
                    if (expanded == op.id) {
                        // A null local_id is shown as an empty reference.
                        Text("Référence appareil : ${op.local_id ?: ""}", color=EduColors.textSecondary)
                        op.server_id?.let { Text("Référence école : $it", color=EduColors.textSecondary) }
                        Text("Tentatives en échec : ${op.tentatives}", color=EduColors.textSecondary)
                        // Only operations with statut "error" offer a retry, which passes op.id to
                        // synchronize. Operations with statut "blocked" get only the explanatory
                        // text below.
                        if (op.statut == "error") EduSecondaryButton("Réessayer la transmission", { model.synchronize(op.id) }, enabled=!busy)
                        if (op.statut == "blocked") Text("Contactez l’administration pour vérifier les droits, le verrouillage et les données. Cette opération reste conservée et ne sera pas relancée automatiquement.", color=EduColors.textSecondary)
                    }
                }
            }
        }
    }
}
