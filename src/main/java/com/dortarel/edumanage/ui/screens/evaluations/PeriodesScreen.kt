/*
 * Shows and edits the evaluation periods and controls whether grade entry is open, backed by the
 * EduApiClient resolved from Koin. The state holders below are shared by three launchers: reload,
 * action and setSaisie. Each launcher sets busy, awaits the server calls in order, and then writes
 * data, lock, info or loadError. The page reads that state, and the two dialogs call action once
 * they are confirmed. The first load is started once by LaunchedEffect.
 */
package com.dortarel.edumanage.ui.screens.evaluations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.EditNote
import androidx.compose.material.icons.rounded.Tag
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.EvalLockResponse
import com.dortarel.edumanage.data.network.EvalPeriode
import com.dortarel.edumanage.data.network.EvalPeriodesData
import com.dortarel.edumanage.data.network.evalPeriodeAction
import com.dortarel.edumanage.data.network.evalPeriodes
import com.dortarel.edumanage.data.network.userFacingMessage
import com.dortarel.edumanage.ui.native_.*
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.compose.getKoin

/**
 * Gestion des périodes d'évaluation + contrôle de l'ouverture de la saisie.
 *
 * <p>Ajout / modification (code, intitulé, semestre rattaché) / suppression.</p>
 */
@Composable
fun PeriodesScreen(onBack: () -> Unit) {
    val koin = getKoin()
    // The client is resolved once and kept across recompositions, so every call goes through the
    // same instance.
    val client = remember { koin.get<EduApiClient>() }
    val scope = rememberCoroutineScope()

    // data stays null until the first successful load, and the page shows the loading placeholder
    // only in that case.
    var data by remember { mutableStateOf<EvalPeriodesData?>(null) }
    var lock by remember { mutableStateOf<EvalLockResponse?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<EvalPeriode?>(null) }   // période en cours de modif
    var adding by remember { mutableStateOf(false) }                 // création
    var confirmDelete by remember { mutableStateOf<EvalPeriode?>(null) }

    // Periods and lock state are fetched one after the other, and busy is cleared only after both.
    // If the periods fail, the previous data is kept. If the lock fails, lock becomes null and the
    // card reads "Lecture de l'état…".
    fun reload(): Job = scope.launch {
        busy = true
        client.evalPeriodes().onSuccess { data = it; loadError = null }
            .onFailure { loadError = it.userFacingMessage() }
        lock = client.evalLock().getOrNull()
        busy = false
    }

    /** Action sur une période : applique les périodes renvoyées par le serveur. */
    fun action(name: String, code: String, nom: String = "", semestre: String = "", done: String): Job = scope.launch {
        busy = true
        client.evalPeriodeAction(name, code, nom, semestre)
            .onSuccess { data = it; info = done; loadError = null }
            .onFailure { loadError = it.userFacingMessage(); info = null }
        busy = false
    }

    // A null code uses the global lock endpoint, and any other code uses the per-period endpoint.
    // Whatever the result, periods and lock are then re-read so the card reflects the server's
    // actual state.
    fun setSaisie(code: String?, open: Boolean): Job = scope.launch {
        busy = true
        val res = if (code == null) {
            client.evalLockSetGlobal(open)
        } else {
            client.evalLockSet(code, open)
        }
        // The success message follows the requested state: open=true gives "ouverte", false gives
        // "verrouillée".
        res.onSuccess { info = if (open) "Saisie des évaluations ouverte." else "Saisie des évaluations verrouillée." }
            .onFailure { loadError = it.userFacingMessage() }
        client.evalPeriodes().onSuccess { data = it }
        lock = client.evalLock().getOrNull()
        busy = false
    }

    // The Unit key makes this run only on first composition, not on each recomposition.
    LaunchedEffect(Unit) { reload() }

    NativePage(title = "Gestion Périodes", onBack = onBack,
        subtitle = data?.annee?.takeIf { it.isNotBlank() }?.let { "Année $it" }) {
        if (loadError != null) NativeNotice(loadError!!, isError = true)
        if (info != null) NativeNotice(info!!)

        // ── Contrôle de la saisie ───────────────────────────────────────────────────
        NativeCard {
            Text("Saisie des évaluations", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = NativePalette.blue)
            // locked is null while the state is unread or after evalLock failed. Both the text and
            // the colour fall back to muted in that case.
            val locked = lock?.locked
            Text(
                when {
                    locked == null -> "Lecture de l'état…"
                    // This must come before the plain locked branch, or an automatic lock would
                    // show the generic message.
                    locked && lock?.autoLocked == true -> "Verrouillée automatiquement (justificatif d'absence déposé)"
                    locked -> "Verrouillée — l'établissement ne peut plus saisir"
                    else -> "Ouverte — les enseignants peuvent saisir les devoirs"
                },
                fontSize = 12.sp,
                color = when {
                    locked == null -> NativePalette.muted
                    locked -> Color(0xFFE74C3C)
                    else -> Color(0xFF0F766E)
                },
            )
            // This repeats the status-text colour mapping so the segmented control's accent
            // matches it.
            val statusColor = when {
                locked == null -> NativePalette.muted
                locked -> Color(0xFFE74C3C)
                else -> Color(0xFF0F766E)
            }
            // The question asks "close for all?", so "Oui"/"1" means locked. onValue turns the
            // choice into open = (it == "0"): picking "Non" calls setSaisie(null, true). While
            // lock is unknown the value is "", which matches neither option.
            NativeSeg("Clôturer la saisie pour tous ?",
                listOf("Oui" to "1", "Non" to "0"),
                value = locked?.let { if (it) "1" else "0" } ?: "",
                accent = statusColor, busy = busy, onValue = { setSaisie(null, it == "0") })
            // This warning appears only when autoLocked is still set while the lock reads open.
            if (lock?.autoLocked == true && locked == false) {
                Text("Re-sélectionner « Ouvert » supprime les justificatifs d'absence enregistrés.",
                    fontSize = 11.sp, color = NativePalette.muted)
            }
        }

        // ── Liste des périodes ──────────────────────────────────────────────────────
        if (data == null && busy) {
            NativeLoading(label = "Lecture des périodes…")
        } else {
            // Bouton « + Nouvelle période »
            NativeButton("+ Nouvelle période", { adding = true }, color = NativePalette.blue,
                icon = Icons.Rounded.Add, enabled = !busy)

            val rows = data?.periodes ?: emptyList()
            if (rows.isEmpty()) {
                NativeEmpty(Icons.Rounded.CalendarMonth, "Aucune période d'évaluation. Créez la première période pour organiser la saisie et son ouverture.")
            } else {
                rows.forEach { p ->
                    val open = p.active
                    NativeRowCard(
                        title = p.nom,
                        subtitle = "${p.code} · ${p.semestre.ifBlank { "Hors semestre" }}" +
                            (if (open) " · En cours" else ""),
                        trailing = { IconButton(onClick = { editing = p }, enabled = !busy) {
                            Icon(Icons.Rounded.EditNote, null, tint = NativePalette.blue) } },
                        actions = {
                            NativeButton("Supprimer", { confirmDelete = p }, color = Color(0xFFDC2626),
                                modifier = Modifier.weight(1f), enabled = !busy)
                        },
                    )
                }
                Text("La période marquée « En cours » est celle proposée à la saisie ; seule la période 1 ne peut être supprimée.",
                    fontSize = 11.sp, color = NativePalette.muted)
            }
        }
    }

    // ── Dialogue création / modification ────────────────────────────────────────────
    if (adding || editing != null) {
        // src is a snapshot of editing, and null means creation. Keying the field states on src
        // reseeds them whenever a different period is opened. Confirming needs a non-blank name,
        // plus a non-blank code when creating.
        val src = editing
        var code by remember(src) { mutableStateOf(src?.code ?: "") }
        var nom by remember(src) { mutableStateOf(src?.nom ?: "") }
        var sem by remember(src) { mutableStateOf(src?.semestre ?: "") }
        AlertDialog(
            onDismissRequest = { adding = false; editing = null },
            title = { Text(if (src == null) "Nouvelle période" else "Modifier ${src.code}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                    if (src == null) {
                        // The code field appears only when creating, because edits always send
                        // src.code. The input is trimmed on every change, so spaces cannot be
                        // typed.
                        NativeField(value = code, onChange = { code = it.trim() }, placeholder = "Code (ex. P1, EX1)", icon = Icons.Rounded.Tag)
                    }
                    NativeField(value = nom, onChange = { nom = it }, placeholder = "Nom de la période", icon = Icons.Rounded.EditNote)
                    // The leading "" option sends an empty semester, which the list shows as "Hors
                    // semestre". The other options come from the semesters in the last loaded
                    // data.
                    EvalPicker("Semestre", sem,
                        listOf("" to "Aucun") + (data?.semestres ?: emptyList()).map { it.code to it.nom },
                        { sem = it }, Icons.Rounded.CalendarMonth)
                }
            },
            confirmButton = {
                TextButton(enabled = !busy && nom.isNotBlank() && (src != null || code.isNotBlank()),
                    onClick = {
                        if (src == null)
                            action("ajouter", code, nom, sem, "Période « $nom » ajoutée.")
                        else
                            action("modifier", src.code, nom, sem, "Période « $nom » modifiée.")
                        adding = false; editing = null
                    }) { Text("Enregistrer") }
            },
            dismissButton = { TextButton(onClick = { adding = false; editing = null }) { Text("Annuler") } },
        )
    }

    // Closing the dialog does not wait for the request. Success or failure shows up later through
    // info or loadError, and the list is replaced by the server's reply.
    confirmDelete?.let { p ->
        AlertDialog(
            onDismissRequest = { confirmDelete = null },
            title = { Text("Supprimer « ${p.nom} » ?") },
            text = { Text("Seules les périodes sans devoir saisi peuvent être supprimées. Le reste de l'historique est conservé.") },
            confirmButton = {
                TextButton(onClick = {
                    action("supprimer", p.code, done = "Période « ${p.nom} » supprimée.")
                    confirmDelete = null
                }) { Text("Supprimer") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = null }) { Text("Annuler") } },
        )
    }
}
