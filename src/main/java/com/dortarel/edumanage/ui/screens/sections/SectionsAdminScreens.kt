/*
 * Two admin screens for one section type: one lists its periods and the other its programme,
 * grouped by section and by level. Each screen loads from SectionsApi whenever `type` changes and
 * keeps the response, an error and a server message in Compose state. Tapping a period, or the
 * edit, delete or add controls on a level card, stores a nullable selection that opens a
 * SecFormDialog. Confirming clears that selection, then launches a suspend helper in the screen's
 * coroutine scope. Each helper sends the form fields as a map of strings and reports back through
 * three callbacks, so the screen redraws from what the server returns.
 */
package com.dortarel.edumanage.ui.screens.sections

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.network.SecPeriodeRow
import com.dortarel.edumanage.data.network.SecPeriodesResponse
import com.dortarel.edumanage.data.network.SecProgItem
import com.dortarel.edumanage.data.network.SecProgNiveau
import com.dortarel.edumanage.data.network.SecProgramme
import com.dortarel.edumanage.data.network.SectionsApi
import com.dortarel.edumanage.ui.native_.NativeButton
import com.dortarel.edumanage.ui.native_.NativeCard
import com.dortarel.edumanage.ui.native_.NativeLoading
import com.dortarel.edumanage.ui.native_.NativeNotice
import com.dortarel.edumanage.ui.native_.NativePage
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.native_.NativeTitle
import com.dortarel.edumanage.ui.native_.nativeHexColor
import kotlinx.coroutines.launch

/**
 * Pairs of the category key sent to the server and the label shown by SecChoiceRow. The key
 * "matiere" is also tested below to decide whether points apply.
 */
private val CATEGORIES = listOf("matiere" to "Matière", "domaine" to "Domaine", "comportement" to "Comportement")

/** Périodes d'une section (maternelle ou primaire). */
@Composable
fun SectionPeriodesScreen(type: String, onBack: () -> Unit) {
    val api = rememberSectionsApi()
    val scope = rememberCoroutineScope()
    var data by remember { mutableStateOf<SecPeriodesResponse?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    var selected by remember { mutableStateOf<SecPeriodeRow?>(null) }

    // Keyed on type, so opening another section reloads. On success a previous error is cleared,
    // and the message is shown only when it is not blank. On failure any data already loaded stays
    // on screen, and a generic text is used when the exception has no message.
    LaunchedEffect(type) { api.periodes(type).onSuccess { data = it; error = null; if (it.message.isNotBlank()) message = it.message }.onFailure { error = it.message ?: "Opération impossible." } }

    NativePage(
        title = "Périodes ${if (type == "prescolaire") "Maternelle" else "Primaire"}",
        onBack = onBack,
        subtitle = data?.let { "${it.section} · ${it.annee}" },
    ) {
        error?.let { NativeNotice(it, error = true) }
        message?.let { NativeNotice(it) }
        // A local copy lets the null check smart-cast the delegated state.
        val d = data
        if (d == null) {
            // While nothing is loaded, the spinner shows only when there is no error; after a
            // failed load the error notice stands alone.
            if (error == null) NativeLoading()
            return@NativePage
        }
        d.periodes.forEach { p ->
            NativeCard(leadingColor = NativePalette.purple, onTap = { selected = p }) {
                // Only the first character of the code is capitalised, for display.
                SecChip(p.code.replaceFirstChar { it.uppercase() }, NativePalette.purple)
                Text(p.libelle, color = NativePalette.text, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold, fontSize = 14.sp)
                // The `+` joins the whole date range with the suffix, e.g. "2026-09-01",
                // "2026-12-20", inactive gives "01/09/2026 → 20/12/2026 · inactive".
                Text("${fmtDate(p.dateDebut)} → ${fmtDate(p.dateFin)}" + if (!p.active) " · inactive" else "", color = NativePalette.muted, fontSize = 12.sp)
            }
        }
    }

    selected?.let { sel ->
        var libelle by remember(sel.id) { mutableStateOf(sel.libelle) }
        var code by remember(sel.id) { mutableStateOf(sel.code) }
        var debut by remember(sel.id) { mutableStateOf(sel.dateDebut) }
        var fin by remember(sel.id) { mutableStateOf(sel.dateFin) }
        // When the row has no year, the year of the whole response is used, or empty if nothing is
        // loaded.
        var annee by remember(sel.id) { mutableStateOf(sel.annee.ifBlank { data?.annee.orEmpty() }) }
        // Confirming sets the selection to null first, which closes the dialog. The launched
        // coroutine reads the field values at that moment.
        SecFormDialog(
            title = "Modifier la période",
            onDismiss = { selected = null },
            onConfirm = {
                selected = null
                scope.launch { savePeriode(api, type, sel, libelle, code, debut, fin, annee, { data = it }, { error = it }, { message = it }) }
            },
        ) {
            SecTextField(libelle, { libelle = it }, "Libellé")
            SecTextField(code, { code = it }, "Code")
            SecTextField(debut, { debut = it }, "Date de début (AAAA-MM-JJ)")
            SecTextField(fin, { fin = it }, "Date de fin (AAAA-MM-JJ)")
            SecTextField(annee, { annee = it }, "Année scolaire")
        }
    }
}

/**
 * Sends the edited period under the server's field names. The dates go as typed, with no format
 * check here. When the reply carries no data, the screen keeps its current list. A message is
 * passed on only when the reply has one.
 */
private suspend fun savePeriode(
    api: SectionsApi, type: String, p: SecPeriodeRow,
    libelle: String, code: String, debut: String, fin: String, annee: String,
    onData: (SecPeriodesResponse) -> Unit, onError: (String) -> Unit, onMessage: (String) -> Unit,
) {
    api.majPeriode(type, p.id, mapOf("libelle" to libelle, "code" to code, "date_debut" to debut, "date_fin" to fin, "annee" to annee))
        .onSuccess { it.data?.let(onData); it.message?.let(onMessage) }
        .onFailure { onError(it.message ?: "Opération impossible.") }
}

/**
 * Adds a new entry to the given level. "max" is sent for every category, holding whatever the
 * hidden points field last contained ("10" unless edited).
 */
private suspend fun saveNiveau(
    api: SectionsApi, type: String, niveau: SecProgNiveau,
    libelle: String, categorie: String, points: String,
    onData: (SecProgramme) -> Unit, onError: (String) -> Unit, onMessage: (String) -> Unit,
) {
    api.ajouterItem(type, niveau.id, mapOf("libelle" to libelle, "categorie" to categorie, "max" to points))
        .onSuccess { it.data?.let(onData); it.message?.let(onMessage) }
        .onFailure { onError(it.message ?: "Opération impossible.") }
}

private suspend fun saveItem(
    api: SectionsApi, type: String, item: SecProgItem,
    libelle: String, points: String, ordre: String, actif: Boolean,
    onData: (SecProgramme) -> Unit, onError: (String) -> Unit, onMessage: (String) -> Unit,
) {
    // The active flag is sent as "1" or "0".
    api.majItem(type, item.id, mapOf("libelle" to libelle, "max" to points, "ordre" to ordre, "actif" to if (actif) "1" else "0"))
        .onSuccess { it.data?.let(onData); it.message?.let(onMessage) }
        .onFailure { onError(it.message ?: "Opération impossible.") }
}

private suspend fun supprimerItem(
    api: SectionsApi, type: String, item: SecProgItem,
    onData: (SecProgramme) -> Unit, onError: (String) -> Unit, onMessage: (String) -> Unit,
) {
    // Deletes by item id. Like the other helpers, it relies on the server to return the refreshed
    // programme.
    api.supprimerItem(type, item.id)
        .onSuccess { it.data?.let(onData); it.message?.let(onMessage) }
        .onFailure { onError(it.message ?: "Opération impossible.") }
}

/** Programme d'une section (domaines ou matières), regroupé par section et par niveau. */
@Composable
fun SectionProgrammeScreen(type: String, onBack: () -> Unit) {
    val api = rememberSectionsApi()
    val scope = rememberCoroutineScope()
    var data by remember { mutableStateOf<SecProgramme?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    var ajout by remember { mutableStateOf<SecProgNiveau?>(null) }
    var edit by remember { mutableStateOf<SecProgItem?>(null) }
    var suppr by remember { mutableStateOf<SecProgItem?>(null) }

    // Same loading rules as the periods screen: success clears the error, and failure keeps
    // earlier data.
    LaunchedEffect(type) { api.programme(type).onSuccess { data = it; error = null; if (it.message.isNotBlank()) message = it.message }.onFailure { error = it.message ?: "Opération impossible." } }

    NativePage(
        title = if (type == "prescolaire") "Domaines / Compétences" else "Programme des matières",
        onBack = onBack,
        subtitle = "Par niveau",
    ) {
        error?.let { NativeNotice(it, error = true) }
        message?.let { NativeNotice(it) }
        val d = data
        if (d == null) {
            // The spinner here is given 4, the argument for NativeLoading.
            if (error == null) NativeLoading(4)
            return@NativePage
        }
        d.sections.forEach { section ->
            NativeTitle(section.libelle)
            // A section with no levels still shows its title, followed by this notice.
            if (section.niveaux.isEmpty()) {
                NativeNotice("Aucun niveau actif dans cette section.")
            }
            section.niveaux.forEach { niveau ->
                NativeCard(leadingColor = nativeHexColor(section.couleur, NativePalette.blue)) {
                    sectionNiveauCard(niveau, d, { ajout = it }, { edit = it }, { suppr = it })
                }
            }
        }
    }

    ajout?.let { niv ->
        var libelle by remember(niv.id) { mutableStateOf("") }
        // The default category follows the type: "domaine" for prescolaire, otherwise "matiere".
        var categorie by remember(niv.id) { mutableStateOf(if (type == "prescolaire") "domaine" else "matiere") }
        var points by remember(niv.id) { mutableStateOf("10") }
        SecFormDialog(
            title = "Ajouter — ${niv.libelle}",
            confirmLabel = "Ajouter",
            onDismiss = { ajout = null },
            onConfirm = {
                ajout = null
                scope.launch { saveNiveau(api, type, niv, libelle, categorie, points, { data = it }, { error = it }, { message = it }) }
            },
        ) {
            SecTextField(libelle, { libelle = it }, "Intitulé")
            SecChoiceRow(CATEGORIES, categorie, { categorie = it })
            // The points field appears only for matiere. Switching away hides it, but its value is
            // still sent.
            if (categorie == "matiere") SecTextField(points, { points = it }, "Points max", numeric = true)
        }
    }

    edit?.let { it_ ->
        var libelle by remember(it_.id) { mutableStateOf(it_.libelle) }
        // The stored maximum is formatted with two decimals, and any comma becomes a dot so the
        // form edits a dot-separated number.
        var points by remember(it_.id) { mutableStateOf(fmt(it_.max, 2).replace(',', '.')) }
        var ordre by remember(it_.id) { mutableStateOf(it_.ordre.toString()) }
        var actif by remember(it_.id) { mutableStateOf(it_.actif) }
        SecFormDialog(
            title = "Modifier",
            onDismiss = { edit = null },
            onConfirm = {
                edit = null
                scope.launch { saveItem(api, type, it_, libelle, points, ordre, actif, { data = it }, { error = it }, { message = it }) }
            },
        ) {
            SecTextField(libelle, { libelle = it }, "Intitulé")
            if (it_.categorie == "matiere") SecTextField(points, { points = it }, "Points max", numeric = true)
            // Non-digit characters are stripped as the user types, so ordre is digits only, though
            // it may be empty.
            SecTextField(ordre, { ordre = it.filter { c -> c.isDigit() } }, "Ordre", numeric = true)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Actif", color = NativePalette.text, fontSize = 14.sp, modifier = Modifier.weight(1f))
                Switch(checked = actif, onCheckedChange = { actif = it })
            }
        }
    }

    // Confirmation step before deletion. The item is removed only once the user confirms.
    suppr?.let { it_ ->
        SecFormDialog(
            title = "Supprimer « ${it_.libelle} » ?",
            confirmLabel = "Supprimer",
            danger = true,
            onDismiss = { suppr = null },
            onConfirm = {
                suppr = null
                scope.launch { supprimerItem(api, type, it_, { data = it }, { error = it }, { message = it }) }
            },
        ) { Text("Cette action est définitive.", color = NativePalette.muted, fontSize = 13.sp) }
    }
}

/** « 2026-09-01 » → « 01/09/2026 » ; vide → « — ». */
private fun fmtDate(iso: String): String {
    // take(10) drops anything after the date, e.g. "2026-09-01T08:00" gives "01/09/2026". Input
    // without exactly three dash-separated parts is returned unchanged.
    val parts = iso.take(10).split('-')
    return when {
        // Checked first so blank input shows a dash rather than the empty string.
        iso.isBlank() -> "—"
        parts.size == 3 -> "${parts[2]}/${parts[1]}/${parts[0]}"
        else -> iso
    }
}

/** Carte d'un niveau : ses entrées (modifier, supprimer) et l'ajout, quand le programme est modifiable. */
@Composable
private fun ColumnScope.sectionNiveauCard(
    niveau: SecProgNiveau,
    programme: SecProgramme,
    onAdd: (SecProgNiveau) -> Unit,
    onEdit: (SecProgItem) -> Unit,
    onDelete: (SecProgItem) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(niveau.libelle, color = NativePalette.text, fontWeight = FontWeight.Bold, fontSize = 14.sp, modifier = Modifier.weight(1f))
        // The total chip is shown only when the level's total is positive.
        if (niveau.total > 0) SecChip("/${fmt(niveau.total)}", NativePalette.blue)
    }
    if (niveau.items.isEmpty()) Text("Aucune entrée.", color = NativePalette.muted, fontSize = 12.sp)
    niveau.items.forEach { item ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // Inactive entries stay listed but are drawn in the muted colour.
                Text(item.libelle, color = if (item.actif) NativePalette.text else NativePalette.muted, fontSize = 13.sp)
                // The category label falls back to its raw key when blank. Only matiere entries
                // add their maximum, e.g. "Matière · /20".
                Text(
                    item.categorieLibelle.ifBlank { item.categorie } + if (item.categorie == "matiere") " · /${fmt(item.max)}" else "",
                    color = NativePalette.muted, fontSize = 11.sp,
                )
            }
            // When the programme is not editable, the edit and delete buttons and the add button
            // at the bottom are hidden, leaving the card read-only.
            if (programme.canEdit) {
                IconButton(onClick = { onEdit(item) }) { Icon(Icons.Rounded.Edit, "Modifier", tint = NativePalette.blue) }
                IconButton(onClick = { onDelete(item) }) { Icon(Icons.Rounded.Delete, "Supprimer", tint = NativePalette.pink) }
            }
        }
    }
    if (programme.canEdit) NativeButton("Ajouter", { onAdd(niveau) }, secondary = true, icon = Icons.Rounded.Add)
}
