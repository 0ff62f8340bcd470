/*
 * Lets a teacher pick one of their courses, then view and edit that course's grades in a
 * spreadsheet-like grid of students by exam periods. CentralisationScreen switches between
 * CoursePicker and FicheView depending on whether a course is selected. FicheView loads the sheet
 * through EduApiClient and keeps unsaved cell edits in a map keyed "idinscription|code".
 * FicheTable renders and edits that map, and saveAll sends only the non-blank, in-range entries.
 * After a successful save, the edits are cleared and the sheet is fetched again, so the grid shows
 * the server's values.
 */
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.OpenInBrowser
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.network.CzCourse
import com.dortarel.edumanage.data.network.CzFiche
import com.dortarel.edumanage.data.network.CzNote
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.centralisationCourses
import com.dortarel.edumanage.data.network.centralisationFiche
import com.dortarel.edumanage.data.network.centralisationSave
import com.dortarel.edumanage.data.network.userFacingMessage
import com.dortarel.edumanage.ui.native_.NativeButton
import com.dortarel.edumanage.ui.native_.NativeCard
import com.dortarel.edumanage.ui.native_.NativeLoading
import com.dortarel.edumanage.ui.native_.NativeNotice
import com.dortarel.edumanage.ui.native_.NativePage
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.native_.NativeSearchField
import com.dortarel.edumanage.ui.native_.NativeText
import com.dortarel.edumanage.ui.native_.NativeTitle
import com.dortarel.edumanage.ui.nav.PlatformBackHandler
import com.dortarel.edumanage.ui.nav.rememberScreenState

import org.koin.compose.getKoin

import kotlinx.coroutines.launch

/** Fiche de centralisation (`fichecentralisationcours.php` côté web). Le prof
 *  choisit un cours, voit tous les élèves × les périodes d'examen, et
 *  saisit/corrige ses notes dans une grille type feuille de calcul. */
@Composable
fun CentralisationScreen(
    onBack: () -> Unit,
    // Ouvre la version web de la fiche (titre, chemin).
    onOpenWeb: ((title: String, path: String) -> Unit)? = null,
) {
    // The client is resolved once from the Koin container and then remembered, so recomposition
    // does not look it up again.
    val koin = getKoin()
    val client = remember { koin.get<EduApiClient>() }
    // Cours sélectionné, mémorisé via l'état-écran. null ⇒ affiche le sélecteur de cours.
    var course by rememberScreenState<CzCourse?>("Centralisation.course") { null }
    // Back handling is enabled only while a course is open, and it returns to the picker instead
    // of leaving the screen.
    PlatformBackHandler(enabled = course != null) { course = null }

    // A delegated property cannot be smart-cast, so it is copied into a local val before the null
    // check.
    val selected = course
    if (selected == null) {
        CoursePicker(client = client, onBack = onBack, onPick = { course = it })
    } else {
        FicheView(
            client = client,
            course = selected,
            onBack = { course = null },
            onOpenWeb = onOpenWeb,
        )
    }
}

@Composable
private fun CoursePicker(
    client: EduApiClient,
    onBack: () -> Unit,
    onPick: (CzCourse) -> Unit,
) {
    // courses stays null until the first successful load, which is how the loading state is told
    // apart from an empty list.
    var courses by remember { mutableStateOf<List<CzCourse>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var query by rememberScreenState("Centralisation.query") { "" }
    var reload by remember { mutableStateOf(0) }

    // Incrementing reload restarts this effect. The error is cleared first, but previously loaded
    // courses are kept while the request runs again.
    LaunchedEffect(reload) {
        error = null
        client.centralisationCourses()
            .onSuccess { courses = it.cours }
            .onFailure { error = it.userFacingMessage() }
    }

    NativePage(
        title = "Fiche de centralisation", onBack = onBack,
        subtitle = "Choisissez le cours",
    ) {
        val list = courses
        when {
            // The error notice is shown only when no list has ever loaded; a failed retry after a
            // successful load keeps showing the old list.
            error != null && list == null ->
                NativeNotice(error ?: "", true, onRetry = { reload++ })
            list == null -> NativeLoading(count = 4, label = "Chargement de vos cours")
            list.isEmpty() ->
                NativeNotice("Aucun cours attribué pour cette année.")
            else -> {
                NativeSearchField(value = query, onValueChange = { query = it }, placeholder = "Classe ou cours…")
                // A blank query keeps every course; otherwise a course matches if its course name
                // or class contains the query, ignoring case.
                val filtered = list.filter {
                    query.isBlank() || it.cours.contains(query, ignoreCase = true) ||
                        it.classe.contains(query, ignoreCase = true)
                }
                // Groupé par classe.
                filtered.groupBy { it.classe }.forEach { (classe, rows) ->
                    NativeTitle(classe, trailing = "${rows.size} cours")
                    // groupBy keeps classes in the order they first appear in the filtered list,
                    // and keeps the courses inside each class in list order.
                    rows.forEach { c ->
                        NativeCard(onClick = { onPick(c) }) {
                            Text(c.cours, style = NativeText.bodyStrong)
                            Text(
                                listOf(c.niveau, c.anScol).joinToString(" · "),
                                style = NativeText.small, color = NativePalette.Muted,
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun FicheView(
    client: EduApiClient,
    course: CzCourse,
    onBack: () -> Unit,
    onOpenWeb: ((String, String) -> Unit)?,
) {
    val scope = rememberCoroutineScope()
    // Keying on idAttrib resets the loaded sheet, error and pending edits whenever a different
    // course is opened.
    var fiche by remember(course.idAttrib) { mutableStateOf<CzFiche?>(null) }
    var error by remember(course.idAttrib) { mutableStateOf<String?>(null) }
    var reload by remember { mutableStateOf(0) }
    var editing by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    // The pair holds the message and whether it is an error; it stays visible until it is
    // replaced.
    var notice by remember { mutableStateOf<Pair<String, Boolean>?>(null) }  // (message, isError)
    var confirmSave by remember { mutableStateOf(false) }
    // Saisies non encore enregistrées, clé = "idinscription|code".
    val edits = remember(course.idAttrib) { mutableStateMapOf<String, String>() }

    // Refetches when the course changes or reload is bumped, including after a save. fiche is not
    // cleared, so the old grid stays visible during the refresh.
    LaunchedEffect(course.idAttrib, reload) {
        error = null
        client.centralisationFiche(course.idAttrib)
            .onSuccess { fiche = it }
            .onFailure { error = it.userFacingMessage() }
    }

    // This local copy lets the filter lambda use the sheet without smart-cast issues on the
    // delegated state.
    val currentFiche = fiche
    // Saisies invalides (non numériques ou hors bornes 0 ↔ max) : exclues de l'enregistrement.
    val invalid: Set<String> = if (currentFiche == null) emptySet() else edits.filter { (k, v) ->
        val p = currentFiche.periodes.find { it.code == k.substringAfter('|') }
        // If the period code is not found, the maximum falls back to 0, so any positive entry for
        // it is marked invalid.
        val mx = p?.max ?: 0.0
        if (v.isBlank()) return@filter false
        // A comma is accepted as the decimal separator: with max 20, "12,5" becomes 12.5 and is
        // valid, "21" is out of range, and "1.2.3" fails to parse and is invalid.
        val x = v.replace(',', '.').toDoubleOrNull() ?: return@filter true
        x < 0 || x > mx
    }.keys

    // Builds one CzNote per valid, non-blank edit by splitting the key back into the enrolment id
    // (as an Int) and the period code.
    fun saveAll() {
        val f = currentFiche ?: return
        val notes = edits.filter { it.value.isNotBlank() && it.key !in invalid }
            .map { (k, v) -> CzNote(k.substringBefore('|').toInt(), k.substringAfter('|'), v.replace(',', '.').toDouble()) }
        // If nothing valid is pending, edit mode is left without a network call.
        if (notes.isEmpty()) { editing = false; return }
        saving = true
        // saving disables the save button and the cancel button while the request runs. It is
        // reset after either outcome, because it sits after both callbacks.
        scope.launch {
            client.centralisationSave(f.idAttrib, notes)
                .onSuccess { message ->
                    notice = message to false
                    // The edits are cleared before reload++, so the refetched values show through
                    // instead of the stale typed text.
                    edits.clear()
                    editing = false
                    reload++
                }
                .onFailure { notice = (it.userFacingMessage()) to true }
            saving = false
        }
    }

    NativePage(
        title = "Fiche de centralisation", onBack = onBack,
        subtitle = "${course.cours} · ${course.classe}",
        actions = {
            IconButton(onClick = { reload++ }) { Icon(Icons.Outlined.Refresh, contentDescription = "Actualiser") }
            if (onOpenWeb != null) IconButton(onClick = {
                onOpenWeb(
                    "Fiche de centralisation",
                    "fiches/fichecentralisationcours.php?attribution=${course.idAttrib}",
                )
            }) { Icon(Icons.Outlined.OpenInBrowser, contentDescription = "Site web") }
        },
    ) {
        // The error view appears only when no sheet has loaded yet; a later refresh failure leaves
        // the last sheet on screen.
        when {
            error != null && fiche == null ->
                NativeNotice(error ?: "", true, onRetry = { reload++ })
            fiche == null -> NativeLoading(count = 5, label = "Chargement de la fiche")
            else -> {
                // fiche is non-null here because the previous branches handle the null case.
                val f = fiche!!
                // This counts the same entries saveAll will send: non-blank and not in the invalid
                // set.
                val dirty = edits.count { it.key !in invalid && it.value.isNotBlank() }
                // Bandeau de notice (succès / erreur d'enregistrement).
                notice?.let { (msg, isErr) -> NativeNotice(msg, isError = isErr) }
                // Info de la fiche.
                Card(
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                ) {
                    Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Info(if (editing) "Mode édition" else "Consultation",
                            f.titulaire?.let { "Titulaire : $it" } ?: "—")
                        Info("Pondération", "${f.ponderation}%")
                        f.coordinateur?.let { Info("Coordinateur(s)", it) }
                    }
                }
                // Barre d'actions : Modifier → (Enregistrer les valides) / Annuler.
                if (editing) NativeButton(
                    text = if (saving) "Enregistrement…" else "Enregistrer les notes valides ($dirty)",
                    onClick = { confirmSave = true }, loading = saving, enabled = dirty > 0 && !saving,
                    modifier = Modifier.fillMaxWidth(),
                )
                else NativeButton(
                    text = "Modifier les notes",
                    onClick = { editing = true }, modifier = Modifier.fillMaxWidth(),
                )
                // Cancelling discards every pending edit and leaves edit mode without contacting
                // the server.
                if (editing && !saving) TextButton(onClick = { edits.clear(); editing = false }) { Text("Annuler") }

                // edits is passed as the live state map, so typing in a cell recomposes this view
                // and updates dirty and invalid.
                FicheTable(f, editing, edits)
                Legend()
            }
        }
    }

    if (confirmSave) {
        // Confirming closes the dialog before saveAll starts the request.
        AlertDialog(
            onDismissRequest = { confirmSave = false },
            title = { Text("Confirmation") },
            text = {
                val n = edits.count { it.value.isNotBlank() }
                Text("Enregistrer $n note(s) pour ${course.cours} ?")
            },
            confirmButton = {
                TextButton(onClick = { confirmSave = false; saveAll() }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { confirmSave = false }) { Text("Non") } },
        )
    }
}

/**
 * The name column and the value rows share RowH, and all header cells use the same fixed height.
 * This keeps the fixed column and the scrolling column aligned row by row.
 */
private val NameW = 150.dp
private val CellW = 58.dp
private val RowH = 40.dp

@Composable
private fun FicheTable(fiche: CzFiche, editing: Boolean, edits: MutableMap<String, String>) {
    // Only the value column scrolls horizontally. The headers live inside it, so they scroll
    // together with the notes they label.
    val hBody = rememberScrollState()
    val eleves = fiche.eleves
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .border(1.dp, NativePalette.Line, RoundedCornerShape(12.dp))
            .background(NativePalette.Surface),
    ) {
        // Colonne des noms, fixe.
        Column(Modifier.width(NameW)) {
            HeaderCell("Élève", NameW, TextAlign.Start)
            eleves.forEach { e ->
                Box(
                    Modifier.width(NameW).height(RowH)
                        .border(0.5.dp, NativePalette.Line)
                        .padding(horizontal = 6.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    Text(
                        "${e.n}. ${listOf(e.nom, e.postnom, e.prenom).filter { it.isNotBlank() }.joinToString(" ")}",
                        color = NativePalette.Text, fontSize = 12.sp, lineHeight = 14.sp,
                        maxLines = 2, overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        // Zone défilable horizontalement : en-têtes de période + notes + totaux.
        Column(Modifier.horizontalScroll(hBody)) {
            // Period headers shorten "Examen" to "Ex." and put the maximum on a second line. A
            // period is greyed when it is not open for entry (saisie false) or is excluded.
            Row {
                fiche.periodes.forEachIndexed { _, p ->
                    HeaderCell(
                        "${p.nom.replace("Examen", "Ex.")}\n/${fmt(p.max)}",
                        CellW, highlighted = !p.saisie || p.exclue,
                    )
                }
                // The total column is 8dp wider than a period column, and the value rows below use
                // the same width so they line up.
                HeaderCell("Total\n/${fmt(fiche.maxTotal)}", CellW + 8.dp, highlighted = false)
                HeaderCell("%", CellW, highlighted = false)
            }
            eleves.forEach { e ->
                Row {
                    fiche.periodes.forEach { p ->
                        val key = "${e.idinscription}|${p.code}"
                        val raw = e.notes[p.code]
                        val edited = edits[key]
                        // This flag marks stored notes below half the maximum: with max 20, 9.5 is
                        // shown in pink and 10 is not. Periods with max 0 are never flagged.
                        val invalid = raw != null && p.max > 0 && raw < p.max * 0.5
                        // A cell is editable only in edit mode, for periods open to entry that are
                        // not excluded; all other cells render read-only.
                        if (editing && p.saisie && !p.exclue) {
                            // Cellule éditable : bordure et texte en rouge si la saisie
                            // est hors bornes (0 ↔ max) ou non numérique.
                            val outOfRange = edited != null && edited.isNotBlank()
                                && (edited.replace(',', '.').toDoubleOrNull()?.let { it < 0 || it > p.max } ?: true)
                            // The red border uses the same rule as the invalid set in FicheView: a
                            // non-blank entry that does not parse, or lies outside 0 to max.
                            Box(
                                Modifier.width(CellW).height(RowH)
                                    .border(if (outOfRange) 1.5.dp else 0.5.dp,
                                        if (outOfRange) NativePalette.Pink else NativePalette.Line)
                                    .background(NativePalette.soft(NativePalette.Blue)),
                                contentAlignment = Alignment.Center,
                            ) {
                                // A pending edit takes precedence over the stored note. A cell
                                // edited to blank shows empty rather than falling back to the
                                // server value.
                                val txt = edited ?: raw?.let { fmt(it) } ?: ""
                                // Input is reduced to digits, '.' and ',' and then cut to 6
                                // characters, so "12,5a" is stored as "12,5".
                                BasicTextField(
                                    value = txt,
                                    onValueChange = { nv -> edits[key] = nv.filter { it.isDigit() || it == '.' || it == ',' }.take(6) },
                                    singleLine = true,
                                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                                    textStyle = TextStyle(
                                        color = if (outOfRange) NativePalette.Pink else NativePalette.Text,
                                        fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                                        textAlign = TextAlign.Center,
                                    ),
                                    modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                                )
                            }
                        } else {
                            // Consultation, ou période exclue (« — »).
                            val text = when {
                                // Exclusion is checked first, so an excluded period shows "—" even
                                // if a stored note exists.
                                p.exclue -> "—"
                                raw != null -> fmt(raw)
                                else -> ""
                            }
                            // Read-only cells of excluded periods get the field background,
                            // matching their greyed header.
                            ValueCell(
                                text, CellW,
                                color = if (invalid) NativePalette.Pink else NativePalette.Text,
                                background = if (p.exclue) NativePalette.Field else null,
                            )
                        }
                    }
                    // The total and percentage come from the sheet as delivered; pending edits do
                    // not change them until a save and refetch.
                    ValueCell(fmt(e.total), CellW + 8.dp, bold = true)
                    // A percentage below 50 is shown in pink, and 50 or above in green.
                    ValueCell(
                        fmt(e.pourcentage), CellW, bold = true,
                        color = if (e.pourcentage < 50) NativePalette.Pink else NativePalette.Green,
                    )
                }
            }
        }
    }
}

@Composable
private fun HeaderCell(
    text: String, width: Dp, textAlign: TextAlign = TextAlign.Center, highlighted: Boolean = false,
) {
    // Start alignment pins the text to the left edge; every other alignment centres it in the box.
    Box(
        modifier = Modifier.width(width).height(46.dp)
            .background(if (highlighted) NativePalette.Field else NativePalette.soft(NativePalette.Navy))
            .border(0.5.dp, NativePalette.Line)
            .padding(horizontal = 4.dp),
        contentAlignment = if (textAlign == TextAlign.Start) Alignment.CenterStart else Alignment.Center,
    ) {
        Text(
            text,
            color = if (highlighted) NativePalette.Muted else NativePalette.Text,
            fontSize = 11.sp, fontWeight = FontWeight.Bold, textAlign = textAlign,
            lineHeight = 13.sp, maxLines = 2,
        )
    }
}

@Composable
private fun ValueCell(
    text: String, width: Dp, bold: Boolean = false,
    color: Color = NativePalette.Text, background: Color? = null,
) {
    // The optional background is applied before the border, so the cell outline is drawn over the
    // fill.
    Box(
        modifier = Modifier.width(width).height(RowH)
            .then(if (background != null) Modifier.background(background) else Modifier)
            .border(0.5.dp, NativePalette.Line),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = color, fontSize = 13.sp,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

@Composable
private fun Legend() {
    // The legend text describes the colour and "—" rules that FicheTable applies.
    Text(
        "En rouge : note inférieure à la moitié du maximum. « — » : période d'examen exclue pour ce cours. Colonnes grisées : période verrouillée.",
        color = NativePalette.Muted, fontSize = 11.sp, lineHeight = 15.sp,
    )
}

@Composable
private fun Kpi(label: String, value: String, accent: Color, modifier: Modifier) {
    // The value is placed above its label on a soft tint of the accent colour. Each line is
    // limited to one, so long text cannot change the tile height.
    Column(
        modifier = modifier.clip(RoundedCornerShape(12.dp))
            .background(NativePalette.soft(accent)).padding(horizontal = 6.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(value, color = NativePalette.ink(accent), fontSize = 15.sp, fontWeight = FontWeight.Bold,
            maxLines = 1)
        Text(label, color = NativePalette.Muted, fontSize = 11.sp,
            maxLines = 1)
    }
}

@Composable
private fun Info(label: String, value: String) {
    // Libellé à gauche, valeur à droite.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        // The start padding on the value keeps a gap from the label when the value is long.
        Text(label, color = NativePalette.Muted, fontSize = 13.sp)
        Text(value, modifier = Modifier.padding(start = 12.dp),
            color = NativePalette.Text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.End)
    }
}

/**
 * Whole numbers print without decimals (12.0 gives "12"), and others are rounded to one decimal
 * (12.345 gives "12.3"). Because the whole-number check happens before rounding, 12.96 prints as
 * "13.0".
 */
private fun fmt(v: Double): String = if (v == kotlin.math.floor(v)) v.toLong().toString()
else ((kotlin.math.round(v * 10) / 10.0).toString())
