package com.dortarel.edumanage.ui.screens.evaluations

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.network.SaisieNotesRepository
import com.dortarel.edumanage.data.network.SnCours
import com.dortarel.edumanage.data.network.SnFiche
import com.dortarel.edumanage.data.network.userFacingMessage
import com.dortarel.edumanage.ui.native_.NativeButton
import com.dortarel.edumanage.ui.native_.NativeCard
import com.dortarel.edumanage.ui.native_.NativeLoading
import com.dortarel.edumanage.ui.native_.NativeNotice
import com.dortarel.edumanage.ui.native_.NativePage
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.native_.NativeSearchField
import com.dortarel.edumanage.ui.nav.rememberScreenState
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
private fun SaisieFiche(
    repository: SaisieNotesRepository,
    cours: SnCours,
    periodeCode: String,
    onBack: () -> Unit,
    onSave: (String, String) -> Unit,
    onCentralisation: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // These states are keyed on the course, so switching course clears them. offline, syncJob,
    // lastSync and reloadKey survive the switch.
    val fiche = remember(cours.idAttrib) { mutableStateOf<SnFiche?>(null) }
    val offline = remember { mutableStateOf(false) }
    val error = remember(cours.idAttrib) { mutableStateOf<String?>(null) }
    val reloadKey = remember { mutableIntStateOf(0) }
    val values = remember(cours.idAttrib) { mutableStateMapOf<String, String>() }
    val rowStates = remember(cours.idAttrib) { mutableStateMapOf<String, RowState>() }
    val rowMessages = remember(cours.idAttrib) { mutableStateMapOf<String, String>() }
    val query = rememberScreenState("Saisie.fiche.query") { "" }
    val filter = rememberScreenState("Saisie.fiche.filtre") { "tous" }
    val sort = rememberScreenState("Saisie.fiche.tri") { "nom" }
    val syncJob = remember { mutableStateOf<Job?>(null) }
    val lastSync = remember { mutableStateOf("") }

    val reload = reloadKey.intValue

    LaunchedEffect(cours.idAttrib, reload) {
        writeError(error, null)
        val result = repository.fiche(cours.idAttrib)
        if (result.isSuccess) {
            val loaded = result.getOrNull()!!
            writeFiche(fiche, loaded.value)
            writeOffline(offline, loaded.offline)
            // The period from the loaded fiche wins over the parameter, and drafts are read for
            // that period.
            val currentPeriode = loaded.value.periode?.code ?: periodeCode
            val drafts = repository.drafts(cours.idAttrib, currentPeriode)
            loaded.value.eleves.forEach { eleve ->
                val draft = drafts[eleve.matricule]
                // A local draft wins over the server note. With neither, the field starts empty.
                values[eleve.matricule] = draft ?: eleve.cote?.fmtN().orEmpty()
                // A row left in ERROR by a failed send keeps that state while its draft still
                // exists. Every other row is recomputed from draft and server note.
                if (rowStates[eleve.matricule] != RowState.ERROR || draft == null) {
                    rowStates[eleve.matricule] = when {
                        draft != null -> RowState.DRAFT
                        eleve.cote != null -> RowState.SAVED
                        else -> RowState.EMPTY
                    }
                }
            }
        }
        result.exceptionOrNull()?.let { writeError(error, it.userFacingMessage()) }
    }

    val currentFiche = readFiche(fiche)
    val periode = currentFiche?.periode?.code ?: periodeCode

    // Keyed only on the course, so the loop is not restarted when the period changes. It keeps the
    // periode value from the composition that started it, and it runs until the course changes or
    // the screen leaves composition.
    LaunchedEffect(cours.idAttrib) {
        // Rejoue régulièrement les brouillons en attente.
        while (true) {
            // Checks every 20 seconds, pushing only when drafts exist for the period.
            delay(20_000)
            if (repository.drafts(cours.idAttrib, periode).isNotEmpty())
                pushSoon(scope, syncJob, repository, cours, periode, rowStates, rowMessages, lastSync)
        }
    }

    NativePage(
        eyebrow = cours.cours,
        onBack = onBack,
        title = currentFiche?.classe?.trim(),
        actions = {
            IconBtn(Icons.Rounded.Check, "Tout enregistrer") {
                // The course id is passed as text together with the course name.
                onSave(cours.idAttrib.toString(), cours.cours)
            }
            IconBtn(Icons.Rounded.Refresh, "Actualiser") {
                writeReload(reloadKey, readReload(reloadKey) + 1)
            }
        },
    ) {
        // The error notice replaces the content only when no fiche is loaded. A failed reload
        // after a successful one keeps showing the old fiche with no notice. Retry bumps
        // reloadKey, which restarts the load effect.
        readError(error)?.takeIf { currentFiche == null }?.let { NativeNotice(it, error = true, onAction = { writeReload(reloadKey, readReload(reloadKey) + 1) }) }
            ?: currentFiche?.let { loaded ->
                NativeCard(tone = NativePalette.blue) {
                    FicheCardContent(loaded)
                }
                if (readOffline(offline))
                    NativeNotice("Hors connexion : vos notes sont gardées en brouillon et partiront automatiquement.")
                // When saisie is false the fields are disabled, so the grid is read-only.
                if (!loaded.saisie)
                    NativeCard(tone = NativePalette.pink) {
                        FicheSaisieWarning(loaded)
                    }

                // A comma counts as a decimal point. With max 20, "12,5" counts as 12.5, while
                // "25" and "abc" are left out of the stats.
                val validNotes = loaded.eleves.mapNotNull { values[it.matricule]?.replace(',', '.')?.toDoubleOrNull() }
                    .filter { it in 0.0..loaded.max }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Stat("Effectif", loaded.eleves.size.toString(), NativePalette.blue, Modifier.weight(1f))
                    Stat("Évalués", validNotes.size.toString(), NativePalette.green, Modifier.weight(1f))
                    Stat("Min", validNotes.minOrNull()?.fmtN() ?: "—", NativePalette.pink, Modifier.weight(1f))
                    Stat("Max", validNotes.maxOrNull()?.fmtN() ?: "—", NativePalette.purple, Modifier.weight(1f))
                    // With valid notes 10, 12 and 17 the mean is 13.
                    Stat("Moy.", if (validNotes.isEmpty()) "—" else validNotes.average().fmtN(), NativePalette.orange, Modifier.weight(1f))
                }
                if (lastSync.value.isNotBlank())
                    Text(lastSync.value, color = NativePalette.muted, fontSize = 12.sp)

                val queryValue = readQuery(query)
                NativeSearchField(queryValue, { writeQuery(query, it) }, "Rechercher un élève…")
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    listOf("tous" to "Tous", "evalues" to "Évalués", "restants" to "Non évalués").forEach { (key, label) ->
                        Chip(label, readFiltre(filter) == key) { writeFiltre(filter, key) }
                    }
                    Chip("Tri : nom", readTri(sort) == "nom") { writeTri(sort, "nom") }
                    Chip("Tri : note", readTri(sort) == "note") { writeTri(sort, "note") }
                }
                // Indexes are taken before filtering and sorting. The row number therefore stays
                // the student's position in the full list, not in the filtered one.
                val filteredStudents = loaded.eleves.withIndex()
                    .filter { entry ->
                        val eleve = entry.value
                        // Matches name or matricule without regard to case. A blank query keeps
                        // everyone.
                        queryValue.trim().isBlank() || eleve.nomComplet.contains(queryValue.trim(), true) || eleve.matricule.contains(queryValue.trim(), true)
                    }
                    .filter { entry ->
                        val eleve = entry.value
                        val raw = values[eleve.matricule].orEmpty()
                        // "evalues" counts any non-blank text, invalid entries included.
                        when (readFiltre(filter)) {
                            "evalues" -> raw.isNotBlank()
                            "restants" -> raw.isBlank()
                            else -> true
                        }
                    }
                    .let { items ->
                        if (readTri(sort) == "note") {
                            // Empty or unparseable values sort as -1, after every valid note. The
                            // sort is stable, so ties keep list order.
                            items.sortedByDescending { values[it.value.matricule]?.replace(',', '.')?.toDoubleOrNull() ?: -1.0 }
                        } else {
                            // "nom" keeps the order the fiche was loaded in. No sort by name is
                            // applied.
                            items
                        }
                    }
                if (filteredStudents.isEmpty()) {
                    NativeNotice("Aucun élève pour ce filtre.")
                }
                filteredStudents.forEach { indexed ->
                    val eleve = indexed.value
                    val saisie = values[eleve.matricule].orEmpty()
                    val numeric = saisie.replace(',', '.').toDoubleOrNull()
                    // A blank field is never invalid. Non-blank text is invalid when it does not
                    // parse or lies outside 0..max.
                    val invalid = saisie.isNotBlank() && (numeric == null || numeric !in 0.0..loaded.max)
                    // Invalid text overrides whatever state is stored for the row.
                    val rowState = if (invalid) RowState.ERROR else rowStates[eleve.matricule] ?: RowState.EMPTY
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(NativePalette.surface)
                            .border(1.dp, if (invalid) NativePalette.pink else NativePalette.line, RoundedCornerShape(12.dp))
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text((indexed.index + 1).toString(), Modifier.width(24.dp), color = NativePalette.muted, fontSize = 12.sp)
                        Column(Modifier.weight(1f)) {
                            Text(eleve.nomComplet, color = NativePalette.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            Text(
                                when {
                                    invalid -> "Note entre 0 et ${loaded.max.fmtN()}"
                                    // A server or sync message outranks the draft/sending/saved
                                    // labels, but not the range error.
                                    rowMessages[eleve.matricule] != null -> rowMessages[eleve.matricule]!!
                                    rowState == RowState.DRAFT -> "Brouillon — envoi automatique"
                                    rowState == RowState.SENDING -> "Envoi…"
                                    rowState == RowState.SAVED -> "Enregistrée"
                                    else -> eleve.matricule
                                },
                                color = if (invalid || rowState == RowState.ERROR) NativePalette.pink else NativePalette.muted,
                                fontSize = 11.sp,
                                maxLines = 2,
                            )
                        }
                        Box(
                            Modifier
                                .width(70.dp)
                                .height(42.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(if (loaded.saisie) NativePalette.soft(NativePalette.blue) else NativePalette.field),
                            contentAlignment = Alignment.Center,
                        ) {
                            BasicTextField(
                                value = saisie,
                                onValueChange = { newValue ->
                                    val sanitized = newValue.filter { it.isDigit() || it == '.' || it == ',' }.take(5)
                                    values[eleve.matricule] = sanitized
                                    rowMessages.remove(eleve.matricule)
                                    scope.launch { saveDraft(repository, cours, periode, eleve, sanitized) }
                                    rowStates[eleve.matricule] = if (sanitized.isBlank()) RowState.EMPTY else RowState.DRAFT
                                    val parsed = sanitized.replace(',', '.').toDoubleOrNull()
                                    if (sanitized.isNotBlank() && parsed != null && parsed in 0.0..loaded.max)
                                        pushSoon(scope, syncJob, repository, cours, periode, rowStates, rowMessages, lastSync)
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 6.dp),
                                enabled = loaded.saisie,
                                singleLine = true,
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                                textStyle = TextStyle(
                                    color = if (invalid) NativePalette.pink else NativePalette.text,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Bold,
                                    textAlign = TextAlign.Center,
                                ),
                            )
                        }
                        Icon(
                            when (rowState) {
                                RowState.DRAFT -> Icons.Rounded.CloudOff
                                RowState.SENDING -> Icons.Rounded.Schedule
                                RowState.SAVED -> Icons.Rounded.CheckCircle
                                RowState.ERROR -> Icons.Rounded.ErrorOutline
                                // EMPTY shares the SENDING icon. The grey colour below tells them
                                // apart.
                                RowState.EMPTY -> Icons.Rounded.Schedule
                            },
                            null,
                            Modifier.size(20.dp),
                            when (rowState) {
                                RowState.SAVED -> NativePalette.green
                                RowState.ERROR -> NativePalette.pink
                                RowState.EMPTY -> NativePalette.line
                                else -> NativePalette.orange
                            },
                        )
                    }
                }
                NativeButton("Fiche de centralisation", onCentralisation, Modifier.fillMaxWidth())
            } ?: NativeLoading(rows = 5, label = "Préparation de la fiche de saisie")
    }
}
