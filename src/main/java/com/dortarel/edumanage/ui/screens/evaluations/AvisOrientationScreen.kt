/*
 * Shows the orientation-advice (EO2T) list for 8e classes. It loads data for a chosen year and
 * period from EduApiClient, then renders pickers, metrics, an advice breakdown, an export button
 * and a filterable student list. Year and period start blank. The first successful load fills them
 * from the response, which changes the LaunchedEffect keys and reloads with explicit values. Each
 * load cancels the previous job, so the latest request wins. Export reuses the loaded data.
 * avisColor maps an advice text to the palette colour that AvisBadge draws.
 */
package com.dortarel.edumanage.ui.screens.evaluations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.sp
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.Event
import androidx.compose.material.icons.rounded.Face
import androidx.compose.material.icons.rounded.FileDownload
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.School
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.EvalAvisData
import com.dortarel.edumanage.data.network.evalAvisOrientation
import com.dortarel.edumanage.data.network.evalExportAvisOrientation
import com.dortarel.edumanage.data.network.userFacingMessage
import com.dortarel.edumanage.ui.native_.NativeButton
import com.dortarel.edumanage.ui.native_.NativeCard
import com.dortarel.edumanage.ui.native_.NativeLoading
import com.dortarel.edumanage.ui.native_.NativeMetric
import com.dortarel.edumanage.ui.native_.NativeMetrics
import com.dortarel.edumanage.ui.native_.NativeNotice
import com.dortarel.edumanage.ui.native_.NativePage
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.native_.NativeSearchField
import com.dortarel.edumanage.ui.native_.NativeTitle
import com.dortarel.edumanage.ui.nav.rememberScreenState
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.koin.compose.getKoin

@Composable
fun AvisOrientationScreen(onBack: () -> Unit) {
    val koin = getKoin()
    val api = remember { koin.get<EduApiClient>() }
    val scope = rememberCoroutineScope()
    val uri = LocalUriHandler.current
    var annee by remember { mutableStateOf("") }
    var periode by remember { mutableStateOf("") }
    // The class filter is held by rememberScreenState under its own key, while the other state
    // uses plain remember; blank means all classes.
    var classe by rememberScreenState("AvisOrientationScreen.classe") { "" }
    var data by remember { mutableStateOf<EvalAvisData?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var exporting by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    // Holds the most recent load coroutine so the next load can cancel it.
    var loadJob by remember { mutableStateOf<Job?>(null) }

    // Launched in the composition scope; the trailing also cancels any earlier job and records the
    // new one. Overlapping calls from picker changes or the retry action therefore cannot let an
    // older response overwrite a newer one.
    fun load() = scope.launch {
        busy = true
        // ensureActive throws if this job was cancelled while the request ran, so a superseded
        // load writes neither data, error nor busy.
        api.evalAvisOrientation(annee, periode).also { ensureActive() }.onSuccess {
            data = it
            error = null
            // Blank selections take the server's values; setting them changes the LaunchedEffect
            // keys and starts a second load with explicit year and period.
            if (annee.isBlank()) annee = it.annee
            if (periode.isBlank()) periode = it.periode
        }.onFailure { error = it.userFacingMessage() }
        busy = false
    }.also { loadJob?.cancel(); loadJob = it }

    // Runs on first composition and on every year or period change; class and query only filter
    // the loaded list and need no reload.
    LaunchedEffect(annee, periode) { load() }

    // A local copy of the delegated state, so the null check below smart-casts.
    val d = data
    NativePage(
        title = "Avis Orientation (EO2T)",
        onBack = onBack,
        subtitle = d?.let { "${it.periodeNom.ifBlank { it.periode }} · ${it.annee}" },
    ) {
        // The retry action reruns load with the current year and period.
        error?.let { NativeNotice(it, destructive = true, onAction = { load() }) }
        // Before any data arrives, the spinner shows only when there is no error; either way the
        // rest of the page is skipped.
        if (d == null) {
            if (error == null) NativeLoading()
            return@NativePage
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Years use the same string as value and label; periods store the code and display the
            // name.
            EvalPicker("Année", annee, d.annees.map { it to it }, { annee = it }, Icons.Rounded.CalendarMonth, Modifier.weight(1f))
            EvalPicker("Période", periode, d.periodes.map { it.code to it.nom }, { periode = it }, Icons.Rounded.Event, Modifier.weight(1f))
        }
        // The picker appears only with two or more classes; its first option, blank, selects all
        // classes.
        if (d.classes.size > 1) {
            EvalPicker(
                label = "Classe",
                value = classe,
                options = listOf("" to "Toutes les classes de 8e") + d.classes.map { it to it },
                onChange = { classe = it },
                icon = Icons.Rounded.School,
            )
        }
        // Missing school settings only raise a warning; the export button below does not depend on
        // them.
        if (d.champsManquants.isNotEmpty()) {
            NativeNotice(
                "Configuration école incomplète pour l'export officiel : ${d.champsManquants.joinToString(", ")}.",
                destructive = true,
            )
        }

        NativeMetrics(listOf(
            NativeMetric("Élèves", d.total.toString(), Icons.Rounded.Groups, NativePalette.blue),
            NativeMetric("Garçons", d.garcons.toString(), Icons.Rounded.Face, NativePalette.cyan),
            NativeMetric("Filles", d.filles.toString(), Icons.Rounded.Person, NativePalette.pink),
            NativeMetric("Classes 8e", d.classes.size.toString(), Icons.Rounded.School, NativePalette.purple),
        ))

        if (d.repartition.isNotEmpty()) {
            NativeTitle("Répartition des avis")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each entry destructures into advice text and count, shown as a badge followed by
                // "advice (count)".
                d.repartition.forEach { (avis, n) ->
                    AvisBadge(avis, compact = true)
                    Text("$avis ($n)", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }

        // Export is offered only with a non-blank export URL and at least one student.
        if (d.exportUrl.isNotBlank() && d.total > 0) {
            NativeButton(
                "Exporter Excel (EO2T)",
                onClick = {
                    scope.launch {
                        exporting = true
                        // Clears any earlier error; an export failure shows the raw exception
                        // message or a fallback, unlike load, which uses userFacingMessage.
                        error = null
                        // When shareNativeFile returns false, the file's URL is opened through the
                        // platform URI handler instead.
                        evalExportAvisOrientation(api, d).onSuccess { exportFile ->
                            if (!shareNativeFile(exportFile)) uri.openUri(exportFile.url)
                        }.onFailure { error = it.message ?: "Export impossible" }
                        exporting = false
                    }
                },
                enabled = !exporting,
                loading = exporting,
                icon = Icons.Rounded.FileDownload,
            )
        }

        NativeSearchField(query, { query = it }, "Rechercher un élève…")
        // A student is kept when the class matches (blank matches all) and the query is blank or
        // appears, ignoring case, in the name or matricule.
        val filtered = d.eleves.filter {
            (classe.isBlank() || it.classe == classe) &&
                (query.isBlank() || it.nom.contains(query, ignoreCase = true) ||
                    it.matricule.contains(query, ignoreCase = true))
        }
        if (filtered.isEmpty()) {
            // Separates "no 8e class this year" from filters that match nobody.
            NativeNotice(if (d.classes.isEmpty()) "Aucune classe de 8e cette année." else "Aucun élève.")
        }
        filtered.forEach { e ->
            NativeCard {
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(e.nom, fontWeight = FontWeight.Bold, color = NativePalette.text, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            Text("${e.matricule} · ${e.sexe} · ${e.classe}", style = MaterialTheme.typography.labelMedium, color = NativePalette.muted)
                        }
                        Text(evalNum(e.pourcentage), fontWeight = FontWeight.Bold, color = NativePalette.blue)
                    }
                    AvisBadge(e.avis, compact = true)
                }
            }
        }
    }
}

/**
 * Order matters because "inapte" contains "apte". Blank gives orange, any text containing "inapte"
 * or "non" gives pink, "Apte" gives green, and anything else gives blue.
 */
fun avisColor(avis: String) = when {
    avis.isBlank() -> NativePalette.orange
    avis.contains("inapte", true) || avis.contains("non", true) -> NativePalette.pink
    avis.contains("apte", true) -> NativePalette.green
    else -> NativePalette.blue
}

/** Avis d'orientation en pastille de sa couleur ([avisColor]) ; compact la resserre. */
@Composable
fun AvisBadge(avis: String, compact: Boolean = false) {
    // Background is the soft tint and text the ink shade of the same colour; compact uses 8/2 dp
    // padding and 11 sp instead of 10/4 dp and 12 sp.
    val c = avisColor(avis)
    Text(
        avis.ifBlank { "—" },
        Modifier.clip(RoundedCornerShape(50)).background(NativePalette.soft(c))
            .padding(horizontal = if (compact) 8.dp else 10.dp, vertical = if (compact) 2.dp else 4.dp),
        color = NativePalette.ink(c), fontSize = if (compact) 11.sp else 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
    )
}
