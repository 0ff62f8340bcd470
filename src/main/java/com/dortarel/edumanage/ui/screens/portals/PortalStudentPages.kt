/*
 * Renders the small student-portal building blocks: a segmented picker that switches between a
 * parent's children by matricule, and a label/value row for profile details. The picker reports
 * the chosen child's matricule through onSelect, and the caller passes it back as selected.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.rounded.EditNote
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import com.dortarel.edumanage.data.network.PortalProfileResponse
import com.dortarel.edumanage.ui.native_.NativeButton
import com.dortarel.edumanage.ui.native_.NativePhoneField
import com.dortarel.edumanage.ui.native_.phoneOk
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Assignment
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material.icons.rounded.Grade
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Percent
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.PortalStudentProfile
import com.dortarel.edumanage.data.network.PortalVerificationResponse
import com.dortarel.edumanage.data.network.userFacingMessage
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.ui.media.PickedImage
import com.dortarel.edumanage.ui.native_.NativeCard
import com.dortarel.edumanage.ui.native_.NativeListRow
import com.dortarel.edumanage.ui.native_.NativeLoading
import com.dortarel.edumanage.ui.native_.NativeMetric
import com.dortarel.edumanage.ui.native_.NativeMetrics
import com.dortarel.edumanage.ui.native_.NativeNotice
import com.dortarel.edumanage.ui.native_.NativePage
import com.dortarel.edumanage.ui.native_.NativeTitle
import com.dortarel.edumanage.ui.native_.appRefreshTick
import org.koin.compose.getKoin
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.network.PortalChild
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.native_.NativeSegments
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.filled.Lock
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.rounded.PhotoLibrary
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import com.dortarel.edumanage.ui.media.rememberCameraCapture
import com.dortarel.edumanage.ui.media.rememberImagePicker
import com.dortarel.edumanage.ui.native_.NativeAvatar
import androidx.compose.foundation.horizontalScroll
import androidx.compose.material.icons.rounded.Save
import androidx.compose.runtime.mutableStateMapOf
import com.dortarel.edumanage.ui.native_.NativeChip
import com.dortarel.edumanage.ui.native_.NativeField
import com.dortarel.edumanage.ui.native_.NativeFormSection

/**
 * Accepts only yyyy-mm-dd with years 1900–2099, months 01–12 and days 01–31; for example,
 * "2011-09-30" matches.
 */
private val PROFILE_DATE = Regex("^(19|20)[0-9]{2}-(0[1-9]|1[0-2])-(0[1-9]|[12][0-9]|3[01])$")

@Composable
fun PortalChildPicker(children: List<PortalChild>, selected: String, onSelect: (String) -> Unit) {
    // With zero or one child there is nothing to choose, so nothing is drawn.
    if (children.size <= 1) return
    // The label is the first word of the name, so "Awa Diallo" becomes "Awa"; a name starting with
    // a space yields a blank word and falls back to the matricule.
    val labels = children.map { it.nomComplet.substringBefore(' ').ifBlank { it.matricule } }
    // An unmatched selected gives -1, which is raised to 0 so the first segment shows as active.
    NativeSegments(labels, children.indexOfFirst { it.matricule == selected }.coerceAtLeast(0)) { onSelect(children[it].matricule) }
}

@Composable
fun PortalInfoRow(label: String, value: String) {
    // The label and value split the width 42/58 through their weights.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text(
            label,
            modifier = Modifier.weight(0.42f),
            color = NativePalette.muted,
            fontSize = 13.sp,
        )
        // A blank value shows a dash, so the row never looks empty.
        Text(
            value.ifBlank { "—" },
            modifier = Modifier.weight(0.58f),
            color = NativePalette.text,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Results verification screen: loads the selected student's results and shows
 * the publication state, metrics, per-course detail and history.
 */
@Composable
fun PortalVerificationScreen(onBack: () -> Unit) {
    val koin = getKoin()
    // remember keeps both Koin lookups from running again on every recomposition of this screen.
    val api = remember { koin.get<EduApiClient>() }
    val prefs = remember { koin.get<AppPreferences>() }
    // Parents start on the child they last selected; students load their own results.
    var matricule by remember {
        mutableStateOf(if (prefs.userRole == "parent") prefs.selectedChildMatricule.orEmpty() else "")
    }
    var response by remember { mutableStateOf<PortalVerificationResponse?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // This counter only serves as an effect key, so incrementing it from the error notice forces a
    // new fetch for the same matricule.
    var retry by remember { mutableStateOf(0) }
    val refreshTick = appRefreshTick()
    // Any change to the matricule, the retry count or the refresh tick cancels the running fetch
    // and starts a new one. Only the error is cleared first, so the previous response stays on
    // screen while reloading and after a failed reload.
    LaunchedEffect(matricule, retry, refreshTick) {
        error = null
        api.portalVerification(matricule).onSuccess { response = it }
            .onFailure { error = it.userFacingMessage() }
    }
    // The state is copied into a local value because a delegated state property cannot be
    // smart-cast after the null check below.
    val current = response
    // The subtitle joins whichever of the name and class are non-blank with " · ". If both are
    // blank it is an empty string, and before the first response it is null.
    NativePage(
        title = "Vérification des résultats",
        onBack = onBack,
        subtitle = current?.let { listOfNotNull(it.nomComplet.takeIf { value -> value.isNotBlank() }, it.classe.takeIf { value -> value.isNotBlank() }).joinToString(" · ") }
    ) {
        // The notice is shown above everything else, so a failed reload still shows the older
        // results underneath.
        error?.let { NativeNotice(it, true) { retry++ } }
        if (current == null) {
            // The loading placeholder appears only while there is neither data nor an error. A
            // first fetch that fails leaves just the error notice.
            if (error == null) NativeLoading(4)
            return@NativePage
        }
        // Selecting a child changes the matricule, which restarts the fetch. The selection is also
        // saved to preferences so a parent returns to the same child next time.
        PortalChildPicker(current.children, current.matricule) { selected ->
            matricule = selected
            prefs.selectedChildMatricule = selected
        }
        PublicationStatus(current)
        current.eligibilite?.let { EligibilityCard(it, it.eligible) }
        // This row is shown only when the publication message is non-blank. The states "published"
        // and "scheduled" choose the icon and colour, and any other state falls back to the info
        // icon in muted colour.
        current.publication?.takeIf { it.message.isNotBlank() }?.let {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(
                    when (it.state) {
                        "scheduled" -> Icons.Rounded.Schedule
                        "published" -> Icons.Rounded.CheckCircle
                        else -> Icons.Rounded.Info
                    },
                    null,
                    Modifier.size(16.dp),
                    when (it.state) {
                        "published" -> NativePalette.green
                        "scheduled" -> NativePalette.orange
                        else -> NativePalette.muted
                    }
                )
                Text(it.message, color = NativePalette.muted, fontSize = 12.sp)
            }
        }
        val fiche = current.fiche
        // Without a results sheet the page stops here. It shows the server's message if there is
        // one, otherwise a not-yet-published text when anyOpen is false.
        if (fiche == null) {
            NativeNotice(
                current.message.ifBlank { if (!current.anyOpen) "Les résultats ne sont pas encore publiés." else "Aucun résultat disponible pour le moment." }
            )
            return@NativePage
        }
        // Place reads as place over class size, so place "3" with totalClasse "40" shows "3/40". A
        // blank place shows "—" even when the total is known.
        NativeMetrics(listOf(
            NativeMetric(
                "Période",
                fiche.periode.ifBlank { "—" },
                Icons.Rounded.CalendarMonth,
                NativePalette.blue
            ),
            NativeMetric(
                "Place",
                if (fiche.place.isBlank()) "—" else "${fiche.place}/${fiche.totalClasse}",
                Icons.Rounded.EmojiEvents,
                NativePalette.orange
            ),
            NativeMetric(
                "Pourcentage",
                if (fiche.pourcentage.isBlank()) "—" else fiche.pourcentage + " %",
                Icons.Rounded.Percent,
                NativePalette.green
            )
        ))
        // The notice is styled as an error only when messageType is exactly "danger" or "error".
        if (fiche.message.isNotBlank()) {
            NativeNotice(
                fiche.message,
                fiche.messageType == "danger" || fiche.messageType == "error"
            )
        }
        if (fiche.cours.isNotEmpty()) {
            NativeTitle("Détail par cours", "${fiche.cours.size} cours")
            NativeCard(padding = PaddingValues(horizontal = 14.dp, vertical = 6.dp)) {
                // Each course row's subtitle is the teacher, omitted when blank, plus the hours.
                // Blank hours default to "0", giving "0 h" alone when the teacher is also blank.
                fiche.cours.forEach { course ->
                    NativeListRow(
                        course.cours.ifBlank { "Cours" },
                        listOfNotNull(
                            course.professeur.takeIf { it.isNotBlank() },
                            "${course.heures.ifBlank { "0" }} h"
                        ).joinToString(" · "),
                        course.cote.ifBlank { "—" },
                        Icons.Rounded.Assignment,
                        NativePalette.blue,
                        trailing = {
                        Column(
                            horizontalAlignment = Alignment.End,
                            verticalArrangement = Arrangement.spacedBy(2.dp)
                        ) {
                            // The coefficient line appears only when it is set, but the grading
                            // scale is always shown, defaulting to "sur 20".
                            if (course.coefficient.isNotBlank()) {
                                Text("coeff ${course.coefficient}", color = NativePalette.muted, fontSize = 11.sp)
                            }
                            Text("sur ${course.max.ifBlank { "20" }}", color = NativePalette.muted, fontSize = 11.sp)
                        }
                    })
                }
            }
        }
        if (fiche.historique.isNotEmpty()) {
            NativeTitle("Historique")
            // History rows pass null as the row value and place the percentage, or "—", in the
            // trailing content instead.
            fiche.historique.forEach { history ->
                NativeListRow(
                    history.periode,
                    "Place ${history.place.ifBlank { "—" }}",
                    null,
                    Icons.Rounded.History,
                    NativePalette.cyan,
                    trailing = {
                    Text(history.pourcentage.ifBlank { "—" }, color = NativePalette.muted, fontSize = 12.sp)
                })
            }
        }
    }
}

/**
 * Shows one tile each for evaluations, proclamation and bulletins, coloured by whether the
 * response marks it open.
 */
@Composable
private fun PublicationStatus(response: PortalVerificationResponse) {
    // Each triple holds the label, its publication flag and the icon shown when it is open.
    val labels = listOf(
        Triple("Évaluations", response.evaluationsOuvertes, Icons.Rounded.Grade),
        Triple("Proclamation", response.proclamationOuverte, Icons.Rounded.EmojiEvents),
        Triple("Bulletins", response.bulletinsOuverts, Icons.Rounded.Description),
    )
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        labels.forEachIndexed { index, (label, open, icon) ->
            val tone = if (open) NativePalette.green else NativePalette.muted
            var shown by remember { mutableStateOf(false) }
            LaunchedEffect(Unit) { shown = true }
            // The delay grows by 120 ms per tile index: 0, 120 and 240 ms for the three tiles.
            val appear = animateFloatAsState(
                targetValue = if (shown) 1f else 0f,
                animationSpec = tween(500, delayMillis = index * 120),
                label = "pub"
            )
            // The alpha is applied in graphicsLayer, so a change in the animated value only
            // redraws and does not re-measure the tile.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(16.dp))
                    .background(NativePalette.soft(tone))
                    .padding(horizontal = 6.dp, vertical = 10.dp)
                    .graphicsLayer { alpha = appear.value },
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // A closed item shows the lock icon and muted tone in place of its own icon.
                Icon(
                    if (open) icon else Icons.Rounded.Lock,
                    contentDescription = null,
                    tint = tone,
                    modifier = Modifier.size(20.dp)
                )
                Text(label, color = NativePalette.text, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                Text(
                    if (open) "Publié" else "Non publié",
                    color = tone,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

// Corrections card of the student portal: the protected-data notice, the button that
// opens a correction request, the list of recent requests, and the dialog where a
// correction is entered.
@Composable
fun CorrectionsCard(response: PortalProfileResponse, onRequest: (field: String, value: String, motif: String, done: (String?) -> Unit) -> Unit,) {
    // Only the button sets this to true. Dismissing, cancelling or a successful send sets it back
    // to false, and that removes the dialog and its remembered state from composition.
    var open by remember { mutableStateOf(false) }
    NativeCard {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Icon(Icons.Rounded.Lock, contentDescription = null, tint = NativePalette.blue)
            Column(Modifier.weight(1f)) {
                Text("Ma fiche est protégée", color = NativePalette.text, fontWeight = FontWeight.Bold)
                Text(
                    "Une information déjà enregistrée ne se modifie plus directement. En cas d'erreur, demandez une correction : la direction la vérifie puis met votre fiche à jour.",
                    color = NativePalette.muted,
                    fontSize = 12.sp,
                )
            }
        }
        NativeButton(text = "Demander une correction", onClick = { open = true }, icon = Icons.Rounded.EditNote)
        // With an empty list, the heading and rows are skipped and only the notice and button
        // remain.
        if (response.corrections.isNotEmpty()) {
            Text("Mes demandes", color = NativePalette.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // Only the first six entries are shown, in the order the response gives them, with no
            // sorting. Any status other than approved, rejected or replaced, including an empty or
            // unknown one, falls to the orange pending badge.
            response.corrections.take(6).forEach { change ->
                val (label, tint) = when (change.status) {
                    "approved" -> "Validée" to NativePalette.green
                    "rejected" -> "Refusée" to NativePalette.pink
                    "replaced" -> "Remplacée" to NativePalette.muted
                    else -> "En attente" to NativePalette.orange
                }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Column(Modifier.weight(1f)) {
                        // The field label and the requested value are joined by an arrow, and the
                        // text is cut at two lines.
                        Text("${change.label} → ${change.newValue}", color = NativePalette.text, fontSize = 13.sp, maxLines = 2)
                        // A blank note adds no line, so the row keeps a single text block.
                        if (change.note.isNotBlank()) Text(change.note, color = NativePalette.muted, fontSize = 11.sp)
                    }
                    // The badge uses the status tint twice: `ink` for the text and `soft` for the
                    // pill background.
                    Text(
                        label, color = NativePalette.ink(tint), fontSize = 11.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.clip(RoundedCornerShape(50)).background(NativePalette.soft(tint)).padding(horizontal = 8.dp, vertical = 2.dp),
                    )
                }
            }
        }
    }
    if (open) {
        // The photo key is dropped, so a photo can never be picked from these chips.
        val fields = response.correctionFields.filter { it.key != "photo" }
        // These `remember` calls sit inside `if (open)`, so each opening starts fresh, with the
        // first remaining field selected. If no fields remain, `field` stays an empty string and
        // no chips are drawn.
        var field by remember { mutableStateOf(fields.firstOrNull()?.key ?: "") }
        var value by remember { mutableStateOf("") }
        var motif by remember { mutableStateOf("") }
        var sending by remember { mutableStateOf(false) }
        var err by remember { mutableStateOf<String?>(null) }
        // Phone mode depends only on the key prefix. For example, a key such as "telephone2"
        // switches to the phone input and phone validation.
        val isPhone = field.startsWith("telephone")
        // A blank value such as "   " is never valid. For phone keys the value must also pass
        // `phoneOk`. The motif never affects validity, and the send button also stays disabled
        // while `sending` is true.
        val valid = value.isNotBlank() && (!isPhone || phoneOk(value))
        // Tapping outside or pressing back does nothing while a request is in flight, so the reply
        // from `done` still has a dialog to update.
        AlertDialog(
            onDismissRequest = { if (!sending) open = false },
            title = {
                Column {
                    Text("Demande de correction")
                    Text("La direction vérifie avant mise à jour. Votre fiche reste protégée.", fontSize = 12.sp, color = NativePalette.muted)
                }
            },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Information à corriger", color = NativePalette.muted, fontSize = 12.sp)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Choosing a chip clears the value and any error, so text typed for one
                        // field is never sent under another key.
                        fields.forEach { item ->
                            FilterChip(
                                selected = field == item.key,
                                onClick = { field = item.key; value = ""; err = null },
                                label = { Text(item.label) },
                            )
                        }
                    }
                    if (isPhone) {
                        // The phone input's value is stored as given, with no 255-character cut at
                        // this level.
                        NativePhoneField(value = value, onValueChange = { value = it }, label = "Numéro correct")
                    } else {
                        // Plain fields are limited to 255 characters as the user types, and the
                        // raw key is used as the label.
                        OutlinedTextField(
                            value = value, onValueChange = { value = it.take(255) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(field) },
                            singleLine = true,
                        )
                    }
                    // The motif is optional and limited to 500 characters.
                    OutlinedTextField(
                        value = motif, onValueChange = { motif = it.take(500) }, modifier = Modifier.fillMaxWidth(),
                        label = { Text("Motif") },
                        supportingText = { Text("Facultatif") },
                        minLines = 2,
                    )
                    // This shows the message passed to `done`, and it is cleared on a new send or
                    // a chip change.
                    err?.let { Text(it, color = NativePalette.pink, fontSize = 12.sp) }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !sending && valid,
                    onClick = {
                        sending = true; err = null
                        onRequest(field, value, motif) { err2 ->
                            sending = false
                            // `sending` is reset first, so on either result the buttons are
                            // enabled again. `null` means success: the dialog closes and clears
                            // its inputs. Any other string keeps the dialog open with that text
                            // shown as the error.
                            if (err2 == null) { open = false; value = ""; motif = "" } else err = err2
                        }
                    },
                ) { Text(if (sending) "Envoi…" else "Envoyer la demande") }
            },
            dismissButton = { TextButton(onClick = { open = false }, enabled = !sending) { Text("Annuler") } },
        )
    }
}

/*
 * Builds a profile form in Jetpack Compose that draws one input per labelled key and hands trimmed
 * values to a caller callback. Field text lives in the caller-owned SnapshotStateMap, so edits
 * write straight into that map, while a few extra text states are held locally with remember. Each
 * key goes to one of three renderers: a disabled locked field, the shared phone input, or a plain
 * text field capped at 120 characters.
 */
// The profile form: its text states, the field renderer that shows a read-only,
// phone or text input for a key, and the submit handler that trims the values
// before passing them on.
@Composable
internal fun ProfileForm(
    labels: Map<String, String>,
    readOnlyKeys: Set<String>,
    values: SnapshotStateMap<String, String>,
    phoneKeys: Set<String>,
    lockNote: String,
    locked: Boolean,
    onSubmit: (List<String>, Map<String, String>, String?) -> Unit,
) {
    // These states survive recomposition, and their trimmed values become onSubmit's first
    // argument in declaration order.
    var enfantMail by remember { mutableStateOf("") }
    var enfantPrenom by remember { mutableStateOf("") }
    var enfantNom by remember { mutableStateOf("") }
    var enfantDob by remember { mutableStateOf("") }
    var enfantSexe by remember { mutableStateOf("") }
    var enfantClasse by remember { mutableStateOf("") }
    // Sent as the third argument only when locked is false and it holds non-whitespace text;
    // otherwise null is passed.
    var motifModif by remember { mutableStateOf("") }

    // Renders nothing for keys without a label.
    @Composable
    fun field(key: String, singleLine: Boolean = true) {
        if (key !in labels) return
        // Read-only is checked before phone, so a key in both sets shows as a locked field.
        if (key in readOnlyKeys) {
            // The no-op onValueChange plus enabled = false shows the map value without ever
            // changing it.
            OutlinedTextField(
                value = values[key] ?: "",
                onValueChange = {},
                modifier = Modifier.fillMaxWidth(),
                enabled = false,
                label = { Text(labels[key] ?: "") },
                trailingIcon = { Icon(Icons.Filled.Lock, contentDescription = null) },
                supportingText = { Text(lockNote) },
                singleLine = singleLine,
            )
            return
        }
        if (key in phoneKeys) {
            // Phone edits are stored as given, without the 120-character cap.
            NativePhoneField(values[key] ?: "", { values[key] = it }, labels[key] ?: "")
            return
        }
        // Input is cut to 120 characters, so pasting 150 stores only the first 120.
        OutlinedTextField(
            value = values[key] ?: "",
            onValueChange = { values[key] = it.take(120) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(labels[key] ?: "") },
            keyboardOptions =
                KeyboardOptions(
                    keyboardType =
                        if (key in phoneKeys) {
                            KeyboardType.Phone
                        } else if (key == "email_eleve") {
                            // Only the key "email_eleve" gets the email keyboard.
                            KeyboardType.Email
                        } else {
                            KeyboardType.Text
                        },
                ),
            singleLine = singleLine,
        )
    }

    // Fields follow the labels map's iteration order; keys only in values get no field but are
    // still submitted.
    labels.keys.forEach { field(it) }

    // mapValues builds a new map, so "  a " is sent as "a" while the field keeps its spaces.
    Button(
        onClick = {
            onSubmit(
                listOf(enfantMail.trim(), enfantPrenom.trim(), enfantNom.trim(), enfantDob.trim(), enfantSexe.trim(), enfantClasse.trim(),), values.mapValues { it.value.trim() }, (if (!locked && motifModif.isNotBlank()) motifModif.trim() else null)
            )
        },
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(text = "Enregistrer")
    }
}

/*
 * Shows a student's identity card (avatar, name, matricule, class and year) and, when editable,
 * lets the student send a new photo from the camera or the gallery. Both sources report to the
 * same onPhotoPicked callback with the trimmed change reason and the image, and any error from
 * either goes into local photoError, shown under the card. If the profile already has a photo,
 * picking a source only records it and opens a reason dialog, and the source opens after a reason
 * of 10 trimmed characters is confirmed. With no photo yet, the source opens at once and the
 * reason sent is whatever changeReason holds, normally empty.
 */
/**
 * editable shows the camera badge and the two source buttons, uploading disables those buttons and
 * swaps in progress indicators, and the upload itself belongs to the caller through onPhotoPicked.
 */
@Composable fun StudentPhotoCard(profile: PortalStudentProfile, editable: Boolean, uploading: Boolean, onPhotoPicked: (String, PickedImage) -> Unit) {
    var showReasonDialog by remember { mutableStateOf(false) }
    // Kept after the dialog is closed or cancelled, so reopening it shows the earlier text and a
    // later pick still sends it.
    var changeReason by remember { mutableStateOf("") }
    var photoError by remember { mutableStateOf<String?>(null) }
    // Source retenue (appareil photo ou galerie) pendant la saisie du motif.
    var useCamera by remember { mutableStateOf(true) }

    // The callback reads changeReason when the pick finishes, not when the picker is remembered,
    // so a reason confirmed in the dialog is the one passed on.
    val picker = rememberImagePicker(
        onPicked = { onPhotoPicked(changeReason.trim(), it) },
        onError = { photoError = it },
    )
    // Works like the picker: same reason, same error state, same onPhotoPicked target.
    val camera = rememberCameraCapture(
        onCaptured = { onPhotoPicked(changeReason.trim(), it) },
        onError = { photoError = it },
    )

    // Clears the last error before each attempt and stores the source, because the dialog's
    // confirm button reads useCamera to know which one to open.
    fun chooseSource(fromCamera: Boolean) {
        photoError = null
        useCamera = fromCamera
        // Remplacement : motif obligatoire avant de choisir la nouvelle photo.
        if (profile.hasPhoto) showReasonDialog = true
        else if (fromCamera) camera() else picker()
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(
                Brush.linearGradient(
                    listOf(Color(0xFF0B1F4D), Color(0xFF1D4ED8), Color(0xFF0EA5E9))
                )
            )
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box {
                Box(
                    modifier = Modifier
                        .size(84.dp)
                        .clip(CircleShape)
                        .background(Brush.sweepGradient(listOf(Color(0xFF93C5FD), Color.White, Color(0xFF93C5FD))))
                        .padding(3.dp),
                ) {
                    // A blank photoUrl is passed as null, not as an empty string.
                    NativeAvatar(profile.nomComplet, profile.photoUrl.takeIf { it.isNotBlank() }, size = 78.dp, onDark = true)
                }
                // The small round badge at the avatar's bottom-right shows only for editable
                // profiles.
                if (editable) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .size(26.dp)
                            .clip(CircleShape)
                            .background(NativePalette.blue),
                        contentAlignment = Alignment.Center,
                    ) {
                        // While uploading, the badge shows a spinner instead of the camera icon.
                        if (uploading) CircularProgressIndicator(Modifier.size(14.dp), color = Color.White, strokeWidth = 2.dp)
                        else Icon(Icons.Rounded.PhotoCamera, contentDescription = null, tint = Color.White, modifier = Modifier.size(15.dp))
                    }
                }
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(profile.nomComplet, color = Color.White, fontWeight = FontWeight.ExtraBold, fontSize = 18.sp)
                Text("Matricule ${profile.matricule}", color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
                // Drops blank parts before joining, so classe "6e A" with a blank annee gives "6e
                // A" with no dangling separator, and both blank gives empty text.
                Text(listOf(profile.classe, profile.annee).filter { it.isNotBlank() }.joinToString(" · "), color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
            }
        }
        // The photo guidance appears only while the profile has no photo.
        if (!profile.hasPhoto) {
            Text("Ajoutez une photo d'identité récente : visage de face, fond clair, sans lunettes de soleil.", color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp)
        }
        if (editable) {
            // Deux modes de depot : appareil photo (capture) ou galerie (selecteur).
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each Triple is label, icon and fromCamera. The camera tile gets a brighter
                // background (alpha 0.22 against 0.12), and both tiles stop responding to clicks
                // during an upload.
                listOf(
                    Triple("Prendre une photo", Icons.Rounded.PhotoCamera, true),
                    Triple("Galerie", Icons.Rounded.PhotoLibrary, false),
                ).forEach { (label, icon, fromCamera) ->
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(14.dp))
                            .background(Color.White.copy(alpha = if (fromCamera) 0.22f else 0.12f))
                            .clickable(enabled = !uploading) { chooseSource(fromCamera) }
                            .padding(vertical = 11.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(icon, contentDescription = null, tint = Color.White, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                        Text(label, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                    }
                }
            }
        }
        // A full-width bar under the buttons that mirrors the badge spinner for the whole upload.
        if (uploading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = Color.White, trackColor = Color.White.copy(alpha = 0.25f))
    }
    // Shown outside the gradient card, and cleared by the next chooseSource call.
    photoError?.let { NativeNotice(it, true) }

    // Reached only through chooseSource when profile.hasPhoto is true.
    if (showReasonDialog) {
        AlertDialog(
            onDismissRequest = { showReasonDialog = false },
            title = { Text("Motif du changement de photo") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        "Votre photo figure sur votre carte et vos documents. La direction est informée du motif.",
                        fontSize = 13.sp,
                        color = NativePalette.muted,
                    )
                    // A chip sets the whole reason to its preset text and counts as selected only
                    // on an exact match, so any edit in the field below clears the selection. Each
                    // preset is over 10 characters, so one tap is enough to enable confirm.
                    listOf("Photo floue ou sombre", "Photo trop ancienne", "Photo non conforme (cadrage, fond)").forEach { reason ->
                        FilterChip(
                            selected = changeReason == reason,
                            onClick = { changeReason = reason },
                            label = { Text(reason, maxLines = 2) },
                        )
                    }
                    // Input is cut at 300 characters. The error state shows only for non-blank
                    // text under 10 trimmed characters, for example "  floue  " trims to 6, which
                    // marks the field red and keeps confirm disabled.
                    OutlinedTextField(
                        value = changeReason,
                        onValueChange = { changeReason = it.take(300) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Précisez le motif") },
                        supportingText = { Text("10 caractères minimum") },
                        isError = changeReason.isNotBlank() && changeReason.trim().length < 10,
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showReasonDialog = false
                        if (useCamera) camera() else picker()
                    },
                    enabled = changeReason.trim().length >= 10,
                ) { Text("Confirmer le remplacement") }
            },
            dismissButton = { TextButton(onClick = { showReasonDialog = false }) { Text("Annuler") } },
        )
    }

}

/*
 * Renders a student's editable profile as form sections built from a PortalStudentProfile:
 * identification, contact details, parents and, only when the school asks for it, health. Each
 * edited value lives in local Compose state, seeded once from the profile. The locked set disables
 * single fields by key, and a filled identifier is frozen on its own. Date, identifier and phone
 * checks together enable the save button. On click, onSave receives the trimmed core values, a
 * snapshot of the extra fields and the identifier.
 */
/**
 * onSave gets the six core values in a fixed order: birth date, birthplace, phone, address,
 * father's name and mother's name. The extra map is keyed by field key, and the identifier is ""
 * when it is already set.
 */
@Composable
internal fun ProfileForm(
    profile: PortalStudentProfile,
    busy: Boolean,
    locked: Set<String>,
    onSave: (profil: List<String>, extra: Map<String, String>, numeroId: String) -> Unit,
) {
    // remember has no key here, so these states are seeded only on first composition. A different
    // profile passed later does not reset them, unlike labels, which is keyed on profile.
    val dateState = remember { mutableStateOf(profile.dateNaissanceIso) }
    val lieuState = remember { mutableStateOf(profile.lieuNaissance) }
    val phoneState = remember { mutableStateOf(profile.telephone) }
    val adresseState = remember { mutableStateOf(profile.adresse) }
    val pereState = remember { mutableStateOf(profile.nomPere) }
    val mereState = remember { mutableStateOf(profile.nomMere) }
    val numeroState = remember { mutableStateOf(profile.numeroId) }
    // Copies profile.extra into an observable map so that edits recompose. If two entries share a
    // key, the later value wins.
    val extra = remember {
        mutableStateMapOf<String, String>().also { map -> profile.extra.forEach { f -> map[f.key] = f.value } }
    }
    // Decides which extra fields appear at all. The key is tested against the locked set, and the
    // label is the text shown.
    val labels = remember(profile) { profile.extra.associate { it.key to it.label } }
    // A blank date counts as valid, so the birth date is optional for saving.
    val dateOk = dateState.value.isBlank() || PROFILE_DATE.matches(dateState.value)
    // L'identifiant ne se remplit qu'une seule fois : déjà renseigné, il est verrouillé.
    val idLocked = profile.numeroId.isNotBlank()
    // Si l'identifiant est verrouillé ou vide, pas de contrôle de format ;
    // sinon 4 à 20 caractères (lettres, chiffres, / . -), commençant par une lettre ou un chiffre.
    val idOk = idLocked || numeroState.value.isBlank() ||
        Regex("^[A-Za-z0-9][A-Za-z0-9/.\\-]{3,19}$").matches(numeroState.value.trim())

    // Définis en haut du formulaire, ils servent aussi à valider le téléphone plus bas
    // (phonesValid / saveEnabled).
    val phoneExtraKeys = setOf("telephone_eleve", "telephone_pere", "telephone_mere", "telephone_tuteur")
    // Shown only when idLocked, under the identification row.
    val lockedHint = "Déjà enregistré : utilisez « Demander une correction »."

    NativeFormSection("Identification") {
        // This chip follows profile.isLocked only, apart from the per-field locked set.
        if (profile.isLocked) NativeChip("Verrouillée", NativePalette.Amber)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The change callback also drops input when idLocked, on top of enabled = false.
            NativeField("Numéro d'identifiant", numeroState.value, { if (!idLocked) numeroState.value = it }, Modifier.weight(0.45f), enabled = !idLocked)
            NativeField("Date de naissance (AAAA-MM-JJ)", dateState.value, { dateState.value = it }, Modifier.weight(0.55f),
                error = if (!dateOk) "Format attendu : 2010-05-14" else null, enabled = !locked.contains("date_naissance"))
        }
        if (idLocked) {
            Text(lockedHint, color = NativePalette.Muted, fontSize = 11.sp)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            NativeField("Lieu de naissance", lieuState.value, { lieuState.value = it }, Modifier.weight(1f), enabled = !locked.contains("lieu_naissance"))
            // Le groupe sanguin se choisit plus bas, dans la section « Santé ».
        }
        // Every extra field except the blood group and the phone keys is shown here as free
        // multi-line text. The phone keys are shown in the two sections below.
        labels.filterKeys { it != "groupe_sanguin" && it !in phoneExtraKeys }.forEach { (key, label) ->
            NativeField(label, extra[key] ?: "", { extra[key] = it }, Modifier.fillMaxWidth(),
                enabled = !locked.contains(key), minLines = 2)
        }
    }

    NativeFormSection("Coordonnées") {
        NativePhoneField(phoneState.value, { phoneState.value = it }, "Téléphone de l'élève *",
            modifier = Modifier.fillMaxWidth(), enabled = !locked.contains("telephone"))
        // Téléphones supplémentaires demandés par l'école (ex. téléphone des parents).
        labels.filterKeys { it in phoneExtraKeys }.forEach { (key, label) ->
            NativePhoneField(extra[key] ?: "", { extra[key] = it }, label,
                modifier = Modifier.fillMaxWidth(), enabled = !locked.contains(key))
        }
        // The address comes from profile.adresse and is returned in fourth position.
        NativeField("Adresse complète", adresseState.value, { adresseState.value = it }, enabled = !locked.contains("adresse"), minLines = 2)
    }

    NativeFormSection("Parents et tuteur") {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            NativeField("Nom complet du père", pereState.value, { pereState.value = it }, Modifier.weight(1f), enabled = !locked.contains("nom_pere"))
            NativeField("Nom complet de la mère", mereState.value, { mereState.value = it }, Modifier.weight(1f), enabled = !locked.contains("nom_mere"))
        }
        // The same phone extras are shown again here with uppercase labels. Both fields read and
        // write the same extra entry, so an edit in either one shows in both.
        labels.filterKeys { it in phoneExtraKeys }.forEach { (key, label) ->
            NativeField(label.uppercase(), extra[key] ?: "", { extra[key] = it },
                Modifier.fillMaxWidth(), enabled = !locked.contains(key))
        }
    }

    // Groupe sanguin en chips, seulement si l'école le demande ; re-cliquer le groupe choisi le désélectionne.
    if ("groupe_sanguin" in labels) {
        // Chips come from profile.bloodGroups. Clicking the selected group stores "" rather than
        // removing the key, so the saved map still carries groupe_sanguin.
        NativeFormSection("Santé") {
            Text("Groupe sanguin", color = NativePalette.Muted, fontSize = 12.sp)
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Selection compares the stored value with g by exact string. A stored value that
                // is not in bloodGroups leaves every chip unselected.
                profile.bloodGroups.forEach { g ->
                    FilterChip(
                        selected = extra["groupe_sanguin"] == g,
                        onClick = { extra["groupe_sanguin"] = if (extra["groupe_sanguin"] == g) "" else g },
                        label = { Text(g) },
                    )
                }
            }
        }
    }

    // Les numéros non verrouillés doivent être valides ; les champs verrouillés ne sont pas contrôlés.
    val phonesValid = ("telephone" in locked || phoneOk(phoneState.value)) &&
        phoneExtraKeys.all { key -> key in locked || phoneOk(extra[key] ?: "") }

    // Un numéro d'identifiant, s'il est saisi, doit être plausible. Non obligatoire.
    val saveEnabled = dateOk && idOk && phonesValid && !busy

    // Disabled while busy, even when every field is valid. When idLocked it sends "" instead of
    // the existing identifier. extra.toMap() passes a copy, so later edits do not change what was
    // handed to onSave.
    NativeButton(
        "Enregistrer ma fiche",
        enabled = saveEnabled,
        loading = busy,
        icon = Icons.Rounded.Save,
        onClick = {
            onSave(
                listOf(
                    dateState.value.trim(),
                    lieuState.value.trim(),
                    phoneState.value.trim(),
                    adresseState.value.trim(),
                    pereState.value.trim(),
                    mereState.value.trim(),
                ),
                extra.toMap(),
                if (idLocked) "" else numeroState.value.trim(),
            )
        },
    )
    // Shown whenever phonesValid is false, for the main phone and for every key in phoneExtraKeys,
    // even those the school did not request.
    if (!phonesValid) {
        Text("Corrigez les numéros de téléphone signalés en rouge avant d'enregistrer.", color = NativePalette.Pink, fontSize = 12.sp)
    }
}
