/*
 * Shows a class teacher's appreciations screen: it loads per-student data for a chosen class and
 * period, keeps local edits in state maps keyed by matricule, and sends back only the edited rows.
 * Changing the class or period restarts loading through LaunchedEffect. Both load and automatic
 * generation pass their result to applyData, which rebuilds the local maps from the server data.
 * Responses that arrive after the user has switched class or period are discarded. A successful
 * save clears the edit flags and then reloads.
 */
package com.dortarel.edumanage.ui.screens.evaluations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material.icons.rounded.School
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.EvalAppreciationLigne
import com.dortarel.edumanage.data.network.EvalAppreciationsData
import com.dortarel.edumanage.data.network.evalEnregistrerAppreciations
import com.dortarel.edumanage.data.network.evalAppreciations
import com.dortarel.edumanage.data.network.evalGenererAppreciations
import com.dortarel.edumanage.data.network.userFacingMessage
import com.dortarel.edumanage.ui.native_.NativeButton
import com.dortarel.edumanage.ui.native_.NativeCard
import com.dortarel.edumanage.ui.native_.NativeLoading
import com.dortarel.edumanage.ui.native_.NativeMetric
import com.dortarel.edumanage.ui.native_.NativeMetrics
import com.dortarel.edumanage.ui.native_.NativeNotice
import com.dortarel.edumanage.ui.native_.NativePage
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.native_.NativePill
import com.dortarel.edumanage.ui.native_.NativeSearchField
import com.dortarel.edumanage.ui.native_.nativeHexColor
import com.dortarel.edumanage.ui.nav.rememberScreenState

import kotlinx.coroutines.launch

import org.koin.compose.getKoin

@Composable
fun AppreciationsScreen(onBack: () -> Unit) {
    val koin = getKoin()
    // The client is remembered, so it is fetched from Koin once rather than on every
    // recomposition.
    val client = remember { koin.get<EduApiClient>() }
    val scope = rememberCoroutineScope()
    var data by remember { mutableStateOf<EvalAppreciationsData?>(null) }
    // Starts blank; applyData fills it with the server's default class when none has been picked
    // yet.
    var classe by rememberScreenState("AppreciationsScreen.classe") { "" }
    var periode by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    // Saisie locale, indexée par matricule.
    val codes = remember { mutableStateMapOf<String, String>() }
    // Free text per matricule, edited directly or prefilled from a chosen palier.
    val textes = remember { mutableStateMapOf<String, String>() }
    // Rows marked true here are the only ones sent on save; the top-bar save control appears only
    // while at least one is true.
    val modifies = remember { mutableStateMapOf<String, Boolean>() }

    // Fills classe and periode only when they are blank, so a user's choice is not overwritten.
    // Every call wipes the three local maps, so any unsaved edits are lost.
    fun applyData(d: EvalAppreciationsData) {
        data = d
        if (classe.isBlank()) classe = d.classe
        // Falls back from d.periode to the first listed period, then to "". For example, with a
        // blank d.periode and periodes ["T1","T2"], periode becomes "T1".
        if (periode.isBlank()) periode = d.periode.ifBlank { d.periodes.firstOrNull() ?: "" }
        // Clearing before refilling also drops entries for students who are no longer in the list.
        codes.clear(); textes.clear(); modifies.clear()
        d.eleves.forEach { e ->
            codes[e.matricule] = e.code
            textes[e.matricule] = e.texte
        }
        d.message?.let { info = it }
    }

    // Class and period are captured before the request and compared afterwards. If the user
    // switches from one class to another mid-request, the earlier class's result or error is
    // ignored. busy is reset in either case.
    fun load() = scope.launch {
        busy = true
        val c = classe
        val p = periode
        client.evalAppreciations(c, p).fold(
            onSuccess = { if (c == classe && p == periode) { error = null; applyData(it) } },
            onFailure = { if (c == classe && p == periode) error = it.userFacingMessage() },
        )
        busy = false
    }

    // Runs first with blank keys. When applyData then fills classe or periode, the keys change and
    // a second load runs with the real values.
    LaunchedEffect(classe, periode) { load() }

    val d = data
    NativePage(
        title = "Appréciation du Titulaire",
        onBack = onBack,
        subtitle = d?.annee?.takeIf { it.isNotBlank() }?.let { "Année $it" },
        topBar = if (d != null && d.eleves.isNotEmpty()) ({
            // Only rows flagged true are counted; the save control is hidden at zero.
            val nModifies = modifies.count { it.value }
            if (nModifies > 0) {
                // Counts every student with blank text, not only the modified ones.
                val nRed = d.eleves.count { textes[it.matricule].isNullOrBlank() }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "$nModifies modifiée(s)" + if (nRed > 0) "  ·  $nRed vide(s)" else "",
                        color = NativePalette.muted, fontSize = 11.sp, maxLines = 1,
                    )
                    Spacer(Modifier.width(6.dp))
                    NativeButton(
                        text = "Enregistrer",
                        onClick = {
                            scope.launch {
                                busy = true
                                // Missing map entries become "" rather than being skipped.
                                val payload = d.eleves.filter { modifies[it.matricule] == true }
                                    .map {
                                        EvalAppreciationLigne(
                                            matricule = it.matricule,
                                            texte = textes[it.matricule].orEmpty(),
                                            code = codes[it.matricule].orEmpty(),
                                        )
                                    }
                                // Uses the class and period current at click time. On success the
                                // flags are cleared, and load() then replaces all local maps with
                                // the saved server state.
                                client.evalEnregistrerAppreciations(classe, periode, payload).fold(
                                    onSuccess = {
                                        error = null
                                        info = "${payload.size} appréciation(s) enregistrée(s)"
                                        modifies.clear()
                                        load()
                                    },
                                    onFailure = { err -> error = err.userFacingMessage() },
                                )
                                busy = false
                            }
                        },
                        filled = true, enabled = !busy,
                    )
                }
            }
        }) else null,
    ) {
        // Retry reruns the full load for the current class and period.
        error?.let { NativeNotice(it, true, retry = { load() }) }
        info?.let { NativeNotice(it) }

        // Until the first data arrives, a spinner is shown only when there is no error; otherwise
        // only the error notice appears.
        if (d == null) {
            if (error == null) NativeLoading()
            return@NativePage
        }

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Each option uses the same string as value and label. Picking one clears the info
            // notice and, by changing a LaunchedEffect key, triggers a reload.
            EvalPicker("Classe", classe, d.classes.map { it to it }, { classe = it; info = null }, Icons.Rounded.School, Modifier.weight(1f))
            EvalPicker("Période", periode, d.periodes.map { it to it }, { periode = it; info = null }, Icons.Rounded.CalendarMonth, Modifier.weight(1f))
        }

        if (d.classes.isEmpty()) {
            NativeNotice("Aucune classe disponible pour votre compte cette année.")
            return@NativePage
        }
        if (classe.isBlank() || periode.isBlank()) {
            NativeNotice("Choisissez une classe et une période.")
            return@NativePage
        }

        // Null averages are skipped. For example, 12.0, 14.5 and null give an average of 13.25,
        // which is passed to evalNum with 2.
        val moys = d.eleves.mapNotNull { it.moyenne }
        // The "Appréciés" count uses local codes, so it rises as codes are picked, before anything
        // is saved.
        NativeMetrics(listOf(
            NativeMetric("Élèves", "${d.eleves.size}", Icons.Rounded.Groups, NativePalette.blue),
            NativeMetric("Appréciés", "${d.eleves.count { !codes[it.matricule].isNullOrBlank() }}", Icons.Rounded.Save, NativePalette.green),
        ))
        if (moys.isNotEmpty()) {
            Text("Moyenne de classe : ${evalNum(moys.average(), 2)}", color = NativePalette.muted, fontSize = 12.sp)
        }

        NativeButton(
            text = "Générer automatiquement",
            icon = Icons.Rounded.AutoAwesome,
            onClick = {
                scope.launch {
                    busy = true
                    val c = classe
                    val p = periode
                    // Uses the same stale-response check as load. On success applyData replaces
                    // the local maps and clears the flags, so generated texts are not marked
                    // modified.
                    client.evalGenererAppreciations(c, p).fold(
                        onSuccess = { if (c == classe && p == periode) { error = null; applyData(it) } },
                        onFailure = { if (c == classe && p == periode) error = it.userFacingMessage() },
                    )
                    busy = false
                }
            },
            enabled = !busy,
        )

        if (d.paliers.isNotEmpty()) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                d.paliers.forEach { p ->
                    val c = nativeHexColor(p.couleur)
                    NativePill(
                        text = "${p.code} : ${p.label}",
                        tint = c,
                        background = c.copy(alpha = 0.12f),
                    )
                }
            }
        }

        NativeSearchField(query, { query = it }, "Rechercher un élève…")

        // Case-insensitive match on name or matricule; a blank query keeps every student.
        val filtre = d.eleves.filter { query.isBlank() || it.nom.contains(query, true) || it.matricule.contains(query, true) }
        // Appears both for an empty class and when the query matches nobody.
        if (filtre.isEmpty()) NativeNotice("Aucun élève dans cette classe.")

        filtre.forEach { e ->
            NativeCard {
                // Drives the "Modifié" label shown beside the matricule.
                val isModified = modifies[e.matricule] == true
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(e.nom, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(e.matricule, color = NativePalette.muted, fontSize = 11.sp)
                            if (isModified) Text("Modifié", color = NativePalette.orange, fontWeight = FontWeight.SemiBold, fontSize = 10.sp)
                        }
                    }
                    Text(e.moyenne?.let { evalNum(it, 2) }.orEmpty(), color = NativePalette.muted, fontSize = 12.sp)
                }
                Spacer(Modifier.height(8.dp))
                // Picking a code stores it, replaces the text with the palier's preset text only
                // when that text is non-blank, and flags the row. The accessor shows the palier
                // label, or the raw code when no palier has that code.
                EvalPicker(
                    "Appréciation", codes[e.matricule].orEmpty(),
                    data = d.paliers.map { it.code to "${it.code} : ${it.label}" },
                    onSelect = { code ->
                        val app = d.paliers.firstOrNull { it.code == code }?.texte
                        codes[e.matricule] = code
                        if (!app.isNullOrBlank()) textes[e.matricule] = app
                        modifies[e.matricule] = true
                    },
                    leadingIcon = Icons.Rounded.AutoAwesome,
                    accessor = { d.paliers.firstOrNull { p -> p.code == codes[e.matricule] }?.label ?: codes[e.matricule].orEmpty() },
                )
                Spacer(Modifier.height(8.dp))
                // Every keystroke flags the row, so even restoring the original text leaves it
                // marked modified until the next load.
                OutlinedTextField(
                    value = textes[e.matricule].orEmpty(),
                    onValueChange = { textes[e.matricule] = it; modifies[e.matricule] = true },
                    modifier = Modifier.fillMaxWidth(), minLines = 2, maxLines = 4,
                    shape = RoundedCornerShape(12.dp),
                    textStyle = TextStyle(color = NativePalette.ink, fontSize = 13.sp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = NativePalette.green, cursorColor = NativePalette.green,
                        focusedTextColor = NativePalette.ink, unfocusedTextColor = NativePalette.ink,
                    ),
                )
            }
        }
    }
}
