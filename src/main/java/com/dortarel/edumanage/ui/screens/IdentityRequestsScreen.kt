/*
 * Shows staff a list of requests to correct a field on a student's record, each with the current
 * and requested value, and lets them approve or reject pending ones in bulk with an optional note.
 * All state lives in remembered Compose state: the status filter, the loaded list, the pending
 * count, two error slots, the selection, a busy flag and the dialog mode. A LaunchedEffect keyed
 * on status, reloadKey and the global refresh tick fetches through identityRequests. The
 * bottom-bar buttons set confirm, which opens the dialog, and confirming launches the approve or
 * reject call. On success it clears the selection and bumps reloadKey so the list reloads. A user
 * whose role is not in IDENTITY_REQUEST_ROLES sees only an info message, and no fetch is made.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Assignment
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.IdentityRequest
import com.dortarel.edumanage.data.network.identityRequests
import com.dortarel.edumanage.data.network.identityDecide
import com.dortarel.edumanage.data.network.userFacingMessage
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.ui.native_.NativeCenteredSpinner
import com.dortarel.edumanage.ui.native_.NativeEmpty
import com.dortarel.edumanage.ui.native_.NativeErrorView
import com.dortarel.edumanage.ui.native_.NativePage
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.native_.RoleBadge
import com.dortarel.edumanage.ui.native_.appRefreshTick
import com.dortarel.edumanage.ui.theme.Border
import com.dortarel.edumanage.ui.theme.Danger
import com.dortarel.edumanage.ui.theme.Ink2
import com.dortarel.edumanage.ui.theme.Ink3
import com.dortarel.edumanage.ui.theme.Ink4
import kotlinx.coroutines.launch
import org.koin.compose.getKoin

/**
 * Screen name, identical to the title literal passed to both NativePage calls below.
 */
const val IDENTITY_REQUESTS_NATIVE = "Demandes de correction"

// Rôles autorisés à traiter les demandes de correction.
val IDENTITY_REQUEST_ROLES = setOf(
    "admin", "promoteur", "chef_etablissement", "directeur", "principal",
    "secretary", "secretaire",
)

/** Écran natif de traitement des demandes de correction. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun IdentityRequestsScreen(onBack: () -> Unit) {
    // Koin is read on every composition, but remember resolves the client and preferences only
    // once, so the same instances are reused across recompositions.
    val koin = getKoin()
    val client = remember { koin.get<EduApiClient>() }
    val prefs = remember { koin.get<AppPreferences>() }
    // Approve and reject calls are launched in this scope, which is tied to the composition and is
    // cancelled when the screen leaves it.
    val scope = rememberCoroutineScope()

    // Holds either "pending" or "all", set by the filter chips. It is passed as is to
    // identityRequests and keys the loading effect, so any change triggers a refetch.
    var status by remember { mutableStateOf("pending") }
    // Null means nothing has loaded yet, which is distinct from an empty list: null shows the
    // spinner or error view, while empty shows the empty state. A later failed load never resets
    // it; the error view covers the last list until a load succeeds.
    var items by remember { mutableStateOf<List<IdentityRequest>?>(null) }
    // Pending count taken from the server response. The subtitle shows it whichever filter is
    // active.
    var pending by remember { mutableStateOf(0) }
    // Set only by a failed load and cleared at the start of each load. It is shown full screen
    // whenever it is set.
    var error by remember { mutableStateOf<String?>(null) }
    // Set only by a failed approve or reject. It is cleared when a new action starts, and shows as
    // a line of text above the list.
    var actionError by remember { mutableStateOf<String?>(null) }
    // Used purely as an effect key: the retry button, pull-to-refresh and a successful action each
    // increment it to force a refetch.
    var reloadKey by remember { mutableStateOf(0) }
    // True while an approve or reject call is running. It disables the bottom-bar buttons and both
    // dialog buttons, and it blocks dismissing the dialog.
    var busy by remember { mutableStateOf(false) }
    // Request ids chosen for bulk action, held in a snapshot list so that reading size or
    // membership recomposes on change. Each load prunes it to ids still present.
    var selected = remember { mutableStateListOf<Int>() }
    // Null hides the dialog. A non-null value opens it and picks the action the confirm button
    // will send.
    var confirm by remember { mutableStateOf<Boolean?>(null) } // true = approuver, false = refuser
    // The text field caps it at 300 characters. It is reset only after a successful action, so it
    // survives cancelling the dialog or a failed call.
    var note by remember { mutableStateOf("") }

    // The stored role is lowercased before the check. A null role gives null, which is never in
    // the set, so the user is denied. Returning here skips the LaunchedEffect, so no request is
    // ever sent.
    if (prefs.userRole?.lowercase() !in IDENTITY_REQUEST_ROLES) {
        NativePage("Demandes de correction", onBack) {
            NativeEmpty(
                Icons.Outlined.Info,
                "Accessible aux gestionnaires (promoteur, chef d'\u00e9tablissement/directeur/principal, secr\u00e9taire).",
            )
        }
        // Early exit: nothing below, including the loading effect, runs for users without a
        // matching role.
        return
    }

    // Rechargement au changement de statut, sur demande ou au rafraîchissement global.
    val tick = appRefreshTick()
    // Changing any key cancels the running load and starts a new one. Only error is cleared, not
    // items, so while the pending filter switches to all the previous list stays visible until new
    // data arrives. Only the very first load shows the spinner.
    LaunchedEffect(status, reloadKey, tick) {
        error = null
        client.identityRequests(status)
            .onSuccess {
                // Replaces the list wholesale with the server's response for the current status.
                items = it.requests
                // Updates the subtitle count from the same response.
                pending = it.pending
                // Drops selected ids missing from the new list. For example, if {4, 7} is selected
                // and the response holds ids {7, 9}, the selection becomes {7}. This stops a bulk
                // action from sending ids that are no longer displayed.
                selected.retainAll(it.requests.map { r -> r.id }.toSet())
            }
            .onFailure { error = it.userFacingMessage() }
    }

    // The bottom bar is built only under the pending filter with at least one selection; otherwise
    // null is passed and no bar appears.
    NativePage(
        "Demandes de correction",
        onBack = onBack,
        subtitle = if (pending > 0) "$pending en attente" else "Aucune demande en attente",
        bottomBar = if (status == "pending" && selected.isNotEmpty()) {
            {
                // Barre d'actions groupées (demandes en attente sélectionnées).
                Row(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Reject opens the dialog in reject mode. The count suffix appears only when
                    // more than one request is selected, e.g. "Refuser (3)".
                    OutlinedButton(
                        onClick = { confirm = false },
                        modifier = Modifier.weight(1f),
                        enabled = !busy,
                    ) {
                        // The selection size is read here, so the label updates as cards are
                        // ticked.
                        Text(if (selected.size > 1) "Refuser (${selected.size})" else "Refuser")
                    }
                    // Approve opens the dialog in approve mode. Its weight of 1.4 against 1 makes
                    // it the wider of the two buttons.
                    Button(
                        onClick = { confirm = true },
                        modifier = Modifier.weight(1.4f),
                        enabled = !busy,
                        colors = ButtonDefaults.buttonColors(containerColor = NativePalette.green),
                    ) {
                        // Same count rule as the reject label.
                        Text(if (selected.size > 1) "Valider (${selected.size})" else "Valider")
                    }
                }
            }
        } else null,
    ) {
        // The spinner applies only while items is null. A load error is shown full screen even
        // after a list has loaded, hiding the last list.
        when {
            // First load in progress: no data and no error yet.
            items == null && error == null -> NativeCenteredSpinner()
            // A load failed. Retrying bumps reloadKey, which restarts the effect, and the
            // effect clears error before fetching.
            error != null -> NativeErrorView(error!!) { reloadKey++ }
            else -> Column {
                // Filtre statut.
                LazyRow(
                    modifier = Modifier.fillMaxWidth(),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Choosing a chip changes status, which restarts the loading effect with the
                    // new filter.
                    item {
                        FilterChip(
                            selected = status == "pending",
                            onClick = { status = "pending" },
                            label = { Text("En attente") },
                        )
                    }
                    // "all" returns every request, but the bottom bar and the checkboxes stay
                    // hidden under it.
                    item {
                        FilterChip(
                            selected = status == "all",
                            onClick = { status = "all" },
                            label = { Text("Toutes") },
                        )
                    }
                }

                // Failure text from the last approve or reject. It renders in the screen body,
                // behind the dialog, which stays open after a failure.
                actionError?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.padding(horizontal = 16.dp),
                    )
                }

                // isRefreshing is always false, so no indicator is held. A pull just increments
                // reloadKey and the effect reloads in the background.
                PullToRefreshBox(
                    isRefreshing = false,
                    onRefresh = { reloadKey++ },
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // By the conditions of the branches above, items is non-null here; orEmpty
                    // only unwraps the nullable type.
                    val list = items.orEmpty()
                    // The empty message depends on the active filter.
                    if (list.isEmpty()) {
                        NativeEmpty(
                            Icons.AutoMirrored.Filled.Assignment,
                            when (status) {
                                "pending" -> "Aucune demande en attente."
                                "all" -> "Aucune demande de correction."
                                else -> "Aucune demande traitée."
                            },
                        )
                    } else {
                        // Only items visible on screen are composed, so per-card values below are
                        // recomputed as cards scroll in.
                        LazyColumn(
                            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                            modifier = Modifier.fillMaxSize(),
                        ) {
                            // Keying by id ties each card's composition to its request rather than
                            // its position, so ids from the server are expected to be unique.
                            items(list, key = { it.id }) { request ->
                                val isSelected = request.id in selected
                                // Only requests under the pending filter that are not already
                                // updated can be selected. Other cards get no checkbox and ignore
                                // taps.
                                val selectable = status == "pending" && !request.alreadyUpdated
                                // Shared by the checkbox and the card tap. Both pass the negation
                                // of isSelected, so add runs only for an id not already in the
                                // list and no duplicates build up.
                                val onCheckedChange: (Boolean) -> Unit = { on ->
                                    if (on) selected.add(request.id) else selected.remove(request.id)
                                }
                                // Libellé + couleur de statut affichés sous la demande.
                                val badge = when {
                                    // Order matters here: alreadyUpdated wins over status. An
                                    // approved request that is already updated shows "Déjà
                                    // traitée" in Ink3, not "Validée".
                                    request.alreadyUpdated -> "Déjà traitée" to Ink3
                                    // Any status other than approved or rejected falls through to
                                    // the pending label.
                                    request.status == "approved" -> "Validée" to NativePalette.green
                                    request.status == "rejected" -> "Refusée" to Danger
                                    else -> "En attente" to NativePalette.blue
                                }
                                // A selected card gets a blue border in place of the default
                                // Border colour.
                                Card(
                                    shape = RoundedCornerShape(12.dp),
                                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                                    border = BorderStroke(1.dp, if (isSelected) NativePalette.blue else Border),
                                    elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable(enabled = selectable) { onCheckedChange(!isSelected) },
                                ) {
                                    // The checkbox, if shown, sits left of a column that takes all
                                    // remaining width.
                                    Row(
                                        modifier = Modifier.padding(12.dp),
                                        verticalAlignment = Alignment.Top,
                                    ) {
                                        if (selectable) {
                                            // Shares onCheckedChange with the card's clickable, so
                                            // tapping either one toggles the same id.
                                            Checkbox(checked = isSelected, onCheckedChange = onCheckedChange)
                                            Spacer(Modifier.width(4.dp))
                                        }
                                        Column(modifier = Modifier.weight(1f)) {
                                            Row(
                                                verticalAlignment = Alignment.CenterVertically,
                                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                            ) {
                                                // weight with fill = false lets a long name shrink
                                                // so the group badge still fits, without stretching
                                                // short names.
                                                Text(
                                                    request.studentName,
                                                    fontWeight = FontWeight.ExtraBold,
                                                    modifier = Modifier.weight(1f, fill = false),
                                                )
                                                // The group badge shows only on the primary request
                                                // of a group larger than one, e.g. groupSize 3 gives
                                                // "3 parents". Other members of the group show no
                                                // badge.
                                                if (request.isPrimary && request.groupSize > 1) {
                                                    Surface(
                                                        shape = RoundedCornerShape(6.dp),
                                                        color = Color(0xFFEDE9FE),
                                                    ) {
                                                        Text(
                                                            "${request.groupSize} parents",
                                                            style = MaterialTheme.typography.labelSmall,
                                                            fontWeight = FontWeight.ExtraBold,
                                                            color = Color(0xFF7C3AED),
                                                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                                                        )
                                                    }
                                                }
                                            }
                                            // Line identifying who asked: their role badge
                                            // followed by their name.
                                            Row(verticalAlignment = Alignment.CenterVertically) {
                                                // RoleBadge receives the label text prepared on the
                                                // request.
                                                RoleBadge(request.parentRoleLabel)
                                                Spacer(Modifier.width(6.dp))
                                                Text(
                                                    request.parentName,
                                                    style = MaterialTheme.typography.bodySmall,
                                                    color = Ink2,
                                                    fontWeight = FontWeight.SemiBold,
                                                )
                                            }
                                            // Label of the field to be corrected, limited to two
                                            // lines.
                                            Text(
                                                request.fieldLabel,
                                                style = MaterialTheme.typography.bodySmall,
                                                color = Ink2,
                                                maxLines = 2,
                                            )
                                            // Current and requested values side by side, joined by
                                            // an arrow.
                                            Row(
                                                verticalAlignment = Alignment.CenterVertically,
                                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                                modifier = Modifier.padding(top = 4.dp),
                                            ) {
                                                // A null current value shows a placeholder character
                                                // instead of "null".
                                                Text("actuel : ${request.currentValue ?: "\u2014"}",
                                                    style = MaterialTheme.typography.labelSmall, color = Ink3)
                                                Text("\u2192", color = NativePalette.blue, fontWeight = FontWeight.ExtraBold)
                                                // The requested value gets the same placeholder when
                                                // null, and is emphasised in blue.
                                                Text(
                                                    "demand\u00e9 : ${request.requestedValue ?: "\u2014"}",
                                                    style = MaterialTheme.typography.labelSmall,
                                                    fontWeight = FontWeight.ExtraBold,
                                                    color = NativePalette.blue,
                                                )
                                            }
                                            // Commentaire du parent, à défaut la date de traitement.
                                            val meta = request.parentComment?.takeIf { it.isNotBlank() }
                                                ?: request.reviewedAt?.take(10)
                                            // meta prefers a non-blank parent comment, so a blank
                                            // comment counts as absent. Otherwise it uses the
                                            // first ten characters of reviewedAt. With neither, no
                                            // line is drawn.
                                            if (meta != null) {
                                                Text(
                                                    meta,
                                                    style = MaterialTheme.typography.labelSmall,
                                                    color = Ink4,
                                                    modifier = Modifier.padding(top = 2.dp),
                                                )
                                            }
                                            // The status pill fills with the badge colour at 15%
                                            // alpha and writes its label in the full colour.
                                            Surface(
                                                shape = RoundedCornerShape(8.dp),
                                                color = badge.second.copy(alpha = 0.15f),
                                                modifier = Modifier.padding(top = 6.dp),
                                            ) {
                                                Text(
                                                    badge.first,
                                                    fontWeight = FontWeight.ExtraBold,
                                                    style = MaterialTheme.typography.labelSmall,
                                                    color = badge.second,
                                                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog is shown while confirm is non-null. approve captures which action the confirm
    // button will send.
    confirm?.let { approve ->
        AlertDialog(
            onDismissRequest = { if (!busy) confirm = null },
            title = {
                Text(
                    "${if (approve) "Valider" else "Refuser"} ${selected.size} demande(s) ?",
                    fontWeight = FontWeight.Bold,
                )
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Explains the effect of the chosen action on the records.
                    Text(
                        if (approve) "Les fiches seront mises à jour immédiatement et les intéressés prévenus."
                        else "Les fiches restent inchangées ; les intéressés sont prévenus.",
                    )
                    // take(300) also truncates pasted text, so the note never exceeds 300
                    // characters.
                    OutlinedTextField(
                        value = note,
                        onValueChange = { note = it.take(300) },
                        label = { Text("Note (optionnelle)") },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !busy,
                    onClick = {
                        busy = true
                        actionError = null
                        scope.launch {
                            // selected.toList() copies the ids when the coroutine runs. The note
                            // is sent as adminComment even when empty.
                            val result = client.identityDecide(selected.toList(), approve, note)
                            // On success the selection is cleared, the dialog closes, the note
                            // resets and reloadKey triggers a refetch. On failure the dialog, note
                            // and selection all stay, and only actionError is set.
                            result
                                .onSuccess {
                                    selected.clear()
                                    confirm = null
                                    note = ""
                                    reloadKey++
                                }
                                .onFailure { actionError = it.userFacingMessage() }
                            // Runs after either outcome, re-enabling the buttons.
                            busy = false
                        }
                    },
                ) {
                    // Confirm text is green for approve and uses the theme's error colour for
                    // reject.
                    Text(
                        "Confirmer",
                        color = if (approve) NativePalette.green else MaterialTheme.colorScheme.error,
                        fontWeight = FontWeight.ExtraBold,
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { confirm = null }, enabled = !busy) { Text("Annuler") }
            },
        )
    }
}
