/*
 * Shows the make-up exam screen: a list of students for a chosen year and class, plus a detail
 * view where one student's make-up courses, scores and exam date are edited. The main composable
 * keeps mode, year and class as state, and any change to them reloads the data from the server. In
 * "deliberation" mode the server proposes eligible students, and a bulk action can summon all of
 * them. Picking a student swaps the whole page for RepechageEleveDetail. That view returns through
 * onBack, which clears the selection and reloads so the list counters reflect what was saved.
 */
package com.dortarel.edumanage.ui.screens.evaluations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Cancel
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Event
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.HowToReg
import androidx.compose.material.icons.rounded.School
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.EvalRepechageData
import com.dortarel.edumanage.data.network.EvalRepechageDetail
import com.dortarel.edumanage.data.network.EvalRepechageEleve
import com.dortarel.edumanage.data.network.EvalRepechageSaisie
import com.dortarel.edumanage.data.network.evalRepechage
import com.dortarel.edumanage.data.network.evalRepechageConvoquerSuggeres
import com.dortarel.edumanage.data.network.evalRepechageDetail
import com.dortarel.edumanage.data.network.evalRepechageEnregistrer
import com.dortarel.edumanage.data.network.userFacingMessage
import com.dortarel.edumanage.ui.native_.NativeButton
import com.dortarel.edumanage.ui.native_.NativeCard
import com.dortarel.edumanage.ui.native_.NativeField
import com.dortarel.edumanage.ui.native_.NativeFooterAction
import com.dortarel.edumanage.ui.native_.NativeListRow
import com.dortarel.edumanage.ui.native_.NativeLoading
import com.dortarel.edumanage.ui.native_.NativeMetric
import com.dortarel.edumanage.ui.native_.NativeMetrics
import com.dortarel.edumanage.ui.native_.NativeNotice
import com.dortarel.edumanage.ui.native_.NativePage
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.native_.NativeSearchField
import com.dortarel.edumanage.ui.native_.NativeSegments
import com.dortarel.edumanage.ui.native_.NativeTitle
import com.dortarel.edumanage.ui.nav.rememberScreenState
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.compose.getKoin

@Composable
fun ExamenRepechageScreen(onBack: () -> Unit) {
    val koin = getKoin()
    val api = remember { koin.get<EduApiClient>() }
    val scope = rememberCoroutineScope()

    // Mode is one of two strings, "deliberation" or "manuel"; every comparison below checks only
    // for "manuel", so any other value behaves as deliberation.
    var mode by rememberScreenState("ExamenRepechageScreen.mode") { "deliberation" }
    // Starts blank so the server picks the year; load() then copies back the year the server
    // chose.
    var annee by remember { mutableStateOf("") }
    var classe by rememberScreenState("ExamenRepechageScreen.classe") { "" }
    var data by remember { mutableStateOf<EvalRepechageData?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    var selected by remember { mutableStateOf<EvalRepechageEleve?>(null) }
    // Holds the running load so that a newer call can cancel it.
    var loadJob by remember { mutableStateOf<Job?>(null) }

    // Sends the current mode, class and year, even when blank, and lets the server resolve
    // defaults. On success, a blank year is filled in and the class is synced to the one the
    // server answered for. Either assignment changes a LaunchedEffect key, so a first call with
    // blank values is followed by one more load using the resolved values.
    fun load() = scope.launch {
        busy = true
        api.evalRepechage(mode, classe, annee).onSuccess { d ->
            data = d; error = null
            if (annee.isBlank()) annee = d.annee
            if (classe != d.classe) classe = d.classe
        }.onFailure { error = it.userFacingMessage() }
        // If this job is cancelled by a newer load, this line is skipped, but the newer load
        // resets busy itself.
        busy = false
    }.also { loadJob?.cancel(); loadJob = it }

    // Keyed on all three inputs: switching mode, class or year restarts this effect and fetches
    // again.
    LaunchedEffect(mode, classe, annee) { load() }

    // While a student is selected, the detail view is the only content, and the early return skips
    // the list page entirely.
    selected?.let { eleve ->
        RepechageEleveDetail(
            api = api,
            eleve = eleve,
            classe = classe,
            annee = annee,
            mode = mode,
            onBack = {
                selected = null
                load()
            },
            onInfo = { info = it },
        )
        // Returning here also means list state such as query and data is kept but not drawn until
        // the selection is cleared.
        return
    }

    val d = data
    NativePage(
        title = "Examen de Repêchage",
        onBack = onBack,
        subtitle = if (annee.isBlank()) null else "Année $annee",
    ) {
        // Segment index 1 maps to "manuel" and anything else to "deliberation". The class is
        // cleared because the class lists differ between modes, and the next load lets the server
        // choose one.
        NativeSegments(listOf("Délibération", "Manuel"), if (mode == "manuel") 1 else 0) { i ->
            mode = if (i == 1) "manuel" else "deliberation"
            classe = ""
            info = null
        }

        // Retry reruns load() with the current mode, class and year.
        error?.let { msg -> NativeNotice(msg, isError = true, onRetry = { load() }) }
        info?.let { NativeNotice(it, isError = false) }

        // No data yet: a spinner appears only while no error is shown, so a failed first load
        // shows just the error notice.
        if (d == null) {
            if (error == null) NativeLoading()
            return@NativePage
        }

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Choosing another year also clears the class, since the classes on offer depend on
            // the year.
            EvalPicker(
                label = "Année",
                value = annee,
                options = d.annees.map { it to it },
                onSelect = { annee = it; classe = "" },
                icon = Icons.Rounded.CalendarMonth,
                modifier = Modifier.weight(1f),
            )
            EvalPicker(
                label = "Classe",
                value = classe,
                options = d.classes.map { it to it },
                onSelect = { classe = it; info = null },
                icon = Icons.Rounded.School,
                modifier = Modifier.weight(1f),
            )
        }

        // The empty-class message depends on mode, and in deliberation mode it points the user to
        // manual mode.
        if (d.classes.isEmpty()) {
            NativeNotice(
                if (mode == "manuel")
                    "Aucune classe disponible."
                else
                    "Aucune classe éligible au repêchage (délibération). Passez en mode manuel si besoin.",
                isError = false,
            )
            return@NativePage
        }
        // Stats and students are hidden until a class is set, which can still happen if the server
        // answers with a blank class.
        if (classe.isBlank()) {
            NativeNotice("Choisissez une classe pour gérer les convocations.", isError = false)
            return@NativePage
        }

        // The metrics block is skipped when the server sends no stats.
        d.stats?.let { s ->
            NativeMetrics(
                listOf(
                    NativeMetric("Élèves convoqués", "${s.elevesConvoques}", Icons.Rounded.Groups, NativePalette.blue),
                    NativeMetric("Convocations", "${s.convocations}", Icons.Rounded.Event, NativePalette.purple),
                    NativeMetric("Réussis", "${s.reussis}", Icons.Rounded.CheckCircle, NativePalette.green),
                    NativeMetric("Échoués", "${s.echoues}", Icons.Rounded.Cancel, NativePalette.pink),
                ),
            )
            // The average is formatted by evalNum and shown as a percentage next to the count of
            // recorded results.
            Text(
                "${s.resultats} résultat(s) saisi(s) · moyenne ${evalNum(s.moyenne)} %",
                color = NativePalette.muted,
                fontSize = 12.sp,
            )
        }

        // The bulk action appears only outside manual mode and only while at least one suggested
        // student has no course summoned yet. For example, a class whose suggested students all
        // have nbConvoques > 0 shows no button.
        if (mode != "manuel" && d.eleves.any { it.suggere && it.nbConvoques == 0 }) {
            NativeButton(
                text = "Convoquer tous les élèves suggérés",
                onClick = {
                    scope.launch {
                        busy = true
                        // On success the server's message is shown and the list reloaded; busy
                        // goes false here while that reload sets it true again on its own.
                        api.evalRepechageConvoquerSuggeres(classe, annee)
                            .onSuccess { info = it; load() }
                            .onFailure { error = it.userFacingMessage() }
                        busy = false
                    }
                },
                enabled = !busy,
                busy = busy,
                icon = Icons.Rounded.HowToReg,
            )
        }

        // The count is the unfiltered number of students, not the number left after the search.
        NativeTitle("Élèves", "${d.eleves.size}")
        NativeSearchField(query = query, onChange = { query = it }, placeholder = "Rechercher un élève…")

        // A blank query keeps everyone; otherwise a case-insensitive match on either name or
        // registration number keeps the row.
        val eleves = d.eleves.filter {
            query.isBlank() || it.nom.contains(query, true) || it.matricule.contains(query, true)
        }
        // Students with at least one summoned course get the purple accent, the others blue.
        eleves.forEach { eleve ->
            NativeListRow(
                title = eleve.nom.ifBlank { eleve.matricule },
                subtitle = "${eleve.matricule} · ${eleve.nbConvoques} cours convoqué(s) · ${eleve.nbResultats} résultat(s)",
                accent = if (eleve.nbConvoques > 0) NativePalette.purple else NativePalette.blue,
                onClick = { selected = eleve },
            ) { pill(eleve) }
        }
    }
}

/**
 * Edits one student's make-up courses: it loads the per-course detail, copies it into editable
 * maps keyed by idAttrib, and sends every course back with its checked flag and normalized
 * percentage. On success it reports the server's message through onInfo and leaves through onBack.
 */
@Composable
private fun RepechageEleveDetail(
    api: EduApiClient,
    eleve: EvalRepechageEleve,
    classe: String,
    annee: String,
    mode: String,
    onBack: () -> Unit,
    onInfo: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    var detail by remember { mutableStateOf<EvalRepechageDetail?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    var date by remember { mutableStateOf("") }
    // Both maps are keyed by each course's idAttrib and are read by the footer when it builds the
    // payload.
    val coches = remember { mutableStateMapOf<Int, Boolean>() }
    val pourc = remember { mutableStateMapOf<Int, String>() }

    fun load() = scope.launch {
        api.evalRepechageDetail(eleve.idinscription, classe, annee, mode)
            .onSuccess { d ->
                detail = d; error = null
                // Keeps only the first 10 characters of the exam date, matching the AAAA-MM-JJ
                // field format; a longer timestamp loses its time part.
                date = d.dateExamen.take(10)
                // Cleared before refilling so that a retry never leaves entries for courses absent
                // from the new response.
                coches.clear(); pourc.clear()
                d.cours.forEach { c ->
                    coches[c.idAttrib] = c.convoque
                    // A missing percentage becomes an empty field; otherwise it is formatted to 2
                    // decimals with a dot as separator.
                    pourc[c.idAttrib] = c.pourcentage?.let { evalNum(it, 2).replace(',', '.') } ?: ""
                }
            }
            .onFailure { error = it.userFacingMessage() }
    }

    // Keyed on the enrolment id only, so the detail is fetched once per student shown.
    LaunchedEffect(eleve.idinscription) { load() }

    val d = detail
    NativePage(
        title = eleve.nom.ifBlank { eleve.matricule },
        onBack = onBack,
        subtitle = "$classe · repêchage",
        footer = if (d != null && d.cours.isNotEmpty()) ({
            // The first blocking reason wins: with no box checked the date is not even considered,
            // and with a box checked a blank date blocks saving.
            val coursConvoques = d.cours.any { coches[it.idAttrib] == true }
            val blocage = when {
                !coursConvoques -> "Cochez au moins une convocation"
                date.isBlank() ->
                    "Renseignez la date d'examen pour enregistrer les convocations"
                else -> null
            }
            NativeFooterAction(
                primaryLabel = "Enregistrer",
                onPrimary = {
                    busy = true; error = null
                    scope.launch {
                        // Every course is sent, including unchecked ones with checked = false. A
                        // typed "12,5 %" becomes "12.5" after the % is turned into a space, the
                        // comma into a dot, and the result trimmed; an absent entry is sent as "".
                        val cours = d.cours.map {
                            EvalRepechageSaisie(
                                idAttrib = it.idAttrib,
                                codeCours = it.codeCours,
                                nomCours = it.nomCours,
                                checked = coches[it.idAttrib] == true,
                                pourcentage = pourc[it.idAttrib]
                                    ?.replace('%', ' ')?.replace(',', '.')?.trim().orEmpty(),
                            )
                        }
                        api.evalRepechageEnregistrer(
                            idinscription = eleve.idinscription,
                            classe = classe,
                            annee = annee,
                            dateExamen = date,
                            cours = cours,
                        ).onSuccess { r ->
                            onInfo(r)
                            // busy is not reset on success because this view is left; the parent's
                            // onBack clears the selection and reloads the list.
                            onBack()
                        }.onFailure {
                            error = it.userFacingMessage()
                            // Only failure re-enables the button, leaving the user's edits in
                            // place for another try.
                            busy = false
                        }
                    }
                },
                primaryBusy = busy,
                primaryDisabledReason = blocage,
            )
        }) else null,
    ) {
        error?.let { msg -> NativeNotice(msg, isError = true, onRetry = { load() }) }
        if (d == null) {
            if (error == null) NativeLoading()
            return@NativePage
        }

        // Free text; the only check before saving is that it is not blank.
        NativeField(
            value = date,
            onChange = { date = it },
            placeholder = "Date d'examen (AAAA-MM-JJ)",
            icon = Icons.Rounded.Event,
        )

        // With no courses the footer is also absent, since it requires at least one course.
        if (d.cours.isEmpty()) {
            NativeNotice("Aucun cours attribué à cette classe pour l'année $annee.", isError = false)
            return@NativePage
        }

        // The hint appears as soon as any course is marked suggested.
        if (d.cours.any { it.suggere }) {
            NativeNotice(
                "Les cours suggérés proviennent de la délibération (cours en échec). Vérifiez avant d'enregistrer.",
                isError = false,
            )
        }

        // Checked courses get the purple accent. CoursRowContent is handed the same coches and
        // pourc maps that the footer reads.
        d.cours.forEach { c ->
            NativeCard(
                accent = if (coches[c.idAttrib] == true) NativePalette.purple else null,
            ) { CoursRowContent(coches, c, pourc)(this) }
        }
    }
}
