/*
 * Compose screens for the primary section's evaluations. A hub tile grid opens the other screens
 * by route string: grade entry, per-pupil marks, proclamation, palmarès, statistics, report cards
 * and TENAFEP candidates. Most screens build a SecContext for "primaire" and load one class's
 * results through rememberPrimaireResultats, keyed on class and year. They then draw SecFilters
 * and PrimaireState, and stop until data arrives. The statistics screen loads by year and
 * trimester instead. The TENAFEP screen keeps its own state and reruns a local load() after each
 * import, edit or removal; its edit and delete dialogs are driven by two nullable selections.
 */
package com.dortarel.edumanage.ui.screens.sections

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Assignment
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.EditNote
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material.icons.rounded.GroupAdd
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.MenuBook
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.School
import androidx.compose.material.icons.rounded.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.network.SecCandidat
import com.dortarel.edumanage.data.network.SecCandidatEdit
import com.dortarel.edumanage.data.network.SecEleveResultat
import com.dortarel.edumanage.data.network.SecPrimaireResponse
import com.dortarel.edumanage.data.network.SecTenafep
import com.dortarel.edumanage.ui.native_.NativeAction
import com.dortarel.edumanage.ui.native_.NativeActionTile
import com.dortarel.edumanage.ui.native_.NativeButton
import com.dortarel.edumanage.ui.native_.NativeCard
import com.dortarel.edumanage.ui.native_.NativeFormSection
import com.dortarel.edumanage.ui.native_.NativeGrid
import com.dortarel.edumanage.ui.native_.NativeLoading
import com.dortarel.edumanage.ui.native_.NativeMetric
import com.dortarel.edumanage.ui.native_.NativeMetrics
import com.dortarel.edumanage.ui.native_.NativeNotice
import com.dortarel.edumanage.ui.native_.NativePage
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.native_.NativeSegments
import com.dortarel.edumanage.ui.native_.NativeTitle

import kotlinx.coroutines.launch

/** Statuts TENAFEP : clé et libellé. */
private val TENAFEP_STATUTS = listOf(
    "inscrit" to "Inscrit",
    "admis" to "Admis",
    "recale" to "Recalé",
    "liste_attente" to "Liste d'attente",
)

/**
 * Shows section metrics and a three-column grid of module tiles, each calling onOpen with a route
 * string. Teachers get two tiles: the official grid and proclamation. Everyone else gets ten, in
 * the order they are added below.
 */
@Composable
fun PrimaireHubScreen(onBack: () -> Unit, onOpen: (String) -> Unit) {
    // The "primaire" key selects which section's overview, classes and periods the context loads.
    val ctx = rememberSecContext(rememberSectionsApi(), "primaire")
    val ov = ctx.overview
    NativePage(
        "Évaluations — Primaire",
        onBack,
        subtitle = ov?.section?.libelle,
    ) {
        // An error notice comes first, so a failed overview load shows only the notice and no
        // loading placeholder.
        ctx.error?.let { NativeNotice(it, true) }
        // The placeholder shows only while the overview is still null and no error has arrived.
        if (ov == null && ctx.error == null) {
            NativeLoading(3)
            return@NativePage
        }
        if (ov != null) {
            NativeMetrics(
                listOf(
                    NativeMetric(
                        "Classes",
                        ov.salles.size.toString(),
                        Icons.Rounded.School,
                        NativePalette.blue,
                    ),
                    NativeMetric(
                        "Période active",
                        periodeLabel(ov.periodes, ov.trimestre),
                        Icons.Rounded.CalendarMonth,
                        NativePalette.green,
                    ),
                ),
            )
            // The order of the add calls is the order of the tiles in the grid.
            val actions = buildList {
                if (ov.isTeacher) {
                    // This route string is also opened by the saisie screen's redirect buttons and
                    // by the non-teacher "Grille officielle" tile, so all of them land on the same
                    // screen.
                    add(NativeAction("Saisie (grille officielle)", Icons.Rounded.EditNote, NativePalette.blue) { onOpen("Notes Primaire/Préscolaire") })
                    add(NativeAction("Proclamation", Icons.Rounded.EmojiEvents, NativePalette.orange) { onOpen("Primaire · Proclamation") })
                } else {
                    add(NativeAction("Saisie des notes", Icons.Rounded.EditNote, NativePalette.blue) { onOpen("Primaire · Saisie des notes") })
                    add(NativeAction("Notes par écolier", Icons.Rounded.Person, NativePalette.purple) { onOpen("Primaire · Notes par écolier") })
                    add(NativeAction("Proclamation", Icons.Rounded.EmojiEvents, NativePalette.orange) { onOpen("Primaire · Proclamation") })
                    add(NativeAction("Palmarès", Icons.Rounded.WorkspacePremium, NativePalette.pink) { onOpen("Primaire · Palmarès") })
                    add(NativeAction("Statistiques", Icons.Rounded.BarChart, NativePalette.cyan) { onOpen("Primaire · Statistiques") })
                    add(NativeAction("Bulletins Primaire", Icons.Rounded.Description, NativePalette.green) { onOpen("Primaire · Bulletins") })
                    add(NativeAction("TENAFEP", Icons.Rounded.School, NativePalette.navy) { onOpen("Primaire · TENAFEP") })
                    add(NativeAction("Périodes Primaire", Icons.Rounded.CalendarMonth, NativePalette.blue) { onOpen("Primaire · Périodes") })
                    add(NativeAction("Programme (matières)", Icons.Rounded.MenuBook, NativePalette.purple) { onOpen("Primaire · Programme") })
                    add(NativeAction("Grille officielle", Icons.Rounded.Assignment, NativePalette.orange) { onOpen("Notes Primaire/Préscolaire") })
                }
            }
            NativeTitle("Modules")
            NativeGrid(actions, 3) { NativeActionTile(it) }
        }
    }
}

/**
 * Trimester is not a load key, so changing the period does not refetch. Screens pick a trimester
 * out of the loaded response with note(id, t), rang(t) and similar calls. Loading is disabled
 * while no class is chosen, so a blank class never reaches the API.
 */
@Composable
private fun rememberPrimaireResultats(context: SecContext): Loadable<SecPrimaireResponse> {
    val api = rememberSectionsApi()
    return rememberLoad(context.salle, context.annee, enabled = context.salle.isNotBlank()) {
        api.primaire(context.salle, context.annee)
    }
}

/**
 * Draws at most one status notice, plus any context error. The order of the when branches matters:
 * a missing class is reported before loading, an error before emptiness. It returns nothing, so
 * callers must still check for null data themselves.
 */
@Composable
private fun PrimaireState(context: SecContext, loading: Boolean, error: String?, empty: Boolean) {
    context.error?.let { NativeNotice(it, true) }
    // The overview must be non-null first, so this stop only fires once the overview has loaded
    // with no classes. In that case the "choose a class" prompt below is never shown, since there
    // would be nothing to choose.
    if (context.overview != null && context.overview?.salles.isNullOrEmpty()) {
        NativeNotice("Aucune classe de la section Primaire dans votre portée.")
        return
    }
    when {
        context.salle.isBlank() -> NativeNotice("Choisissez une classe primaire.")
        loading -> NativeLoading(4)
        error != null -> NativeNotice(error, true)
        empty -> NativeNotice("Aucun écolier inscrit dans cette classe pour cette année.")
    }
}

/* --------------------------------------------------------------- Saisie */

@Composable
fun PrimaireSaisieScreen(onBack: () -> Unit, onOpenModule: (String) -> Unit) {
    // Grade entry for one subject and one column (continuous or exam) at a time. grades holds the
    // raw text typed per matricule, and matiereId 0 means no subject is picked yet.
    val api = rememberSectionsApi()
    val scope = rememberCoroutineScope()
    val context = rememberSecContext(api, "primaire")
    val res = rememberPrimaireResultats(context)
    var mode by remember { mutableStateOf("continu") }
    var matiereId by remember { mutableStateOf(0) }
    val grades = remember { mutableStateMapOf<String, String>() }
    var saving by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var erreurs by remember { mutableStateOf<List<String>>(emptyList()) }
    val data = res.data

    // Every change of data, subject, trimester or mode clears and refills the grid from the
    // server. Unsaved typing is therefore lost on any switch, and the reload after saving shows
    // the stored values.
    LaunchedEffect(data, matiereId, context.trimestre, mode) {
        grades.clear()
        data ?: return@LaunchedEffect
        // When the current id is not among the subjects, as with the initial 0, the first subject
        // is taken, or 0 if there are none. Changing the key also restarts this effect.
        if (data.matieres.none { it.id == matiereId }) matiereId = data.matieres.firstOrNull()?.id ?: 0
        data.eleves.forEach { eleve ->
            val note = eleve.note(matiereId, context.trimestre)
            // Exam mode reads the e part of the mark and continuous mode the c part. A pupil
            // without a mark gets an empty field.
            val value = if (mode == "examen") note?.e else note?.c
            // Any comma produced by fmt becomes a dot, so the field text is in the form the save
            // step parses back.
            grades[eleve.matricule] = value?.let { fmt(it, 2).replace(',', '.') }.orEmpty()
        }
    }

    NativePage(
        "Saisie des notes — Primaire",
        onBack,
        subtitle = data?.let { "${it.salle} · ${periodeLabel(it.periodes, context.trimestre)}" },
    ) {
        // Teachers are redirected before filters or loading are drawn.
        if (context.overview?.isTeacher == true) {
            NativeNotice("La saisie des notes par l'enseignant se fait dans la grille officielle de sa classe.")
            NativeButton("Ouvrir la grille officielle", { onOpenModule("Notes Primaire/Préscolaire") }, icon = Icons.Rounded.EditNote)
            return@NativePage
        }
        SecFilters(context)
        // Segment index 1 maps to "examen" and any other index to "continu".
        NativeSegments(listOf("Continu", "Examen"), if (mode == "examen") 1 else 0, { mode = if (it == 1) "examen" else "continu" })
        message?.let { NativeNotice(it) }
        erreurs.forEach { NativeNotice(it, true) }
        // The empty flag is true only once data has loaded with zero pupils, so a pending load
        // never reads as empty.
        PrimaireState(context, res.loading, res.error, data != null && data.eleves.isEmpty())
        if (data == null) return@NativePage

        // Classes on the official model get no entry form here, only a redirect to the grid.
        if (data.officiel) {
            NativeNotice("Cette classe utilise le modèle officiel MINEDUC : la saisie se fait dans la grille officielle.")
            NativeButton("Ouvrir la grille officielle", { onOpenModule("Notes Primaire/Préscolaire") }, icon = Icons.Rounded.EditNote)
            return@NativePage
        }
        // Without subjects there is nothing to pick, and the matiere lookup below would have no
        // first element.
        if (data.matieres.isEmpty()) {
            NativeNotice("Aucune matière au programme du niveau ${data.niveau}. Configurez le programme.")
            return@NativePage
        }

        // The fallback to the first subject covers the composition that runs before the effect has
        // corrected matiereId.
        val matiere = data.matieres.firstOrNull { it.id == matiereId } ?: data.matieres.first()
        // Dropdown keys are subject ids as strings and are converted back with toInt. Each label
        // shows the subject's maximum, e.g. "Calcul (/20)".
        SecDropdown("Matière", matiere.id.toString(), data.matieres.map { it.id.toString() to "${it.libelle} (/${fmt(it.max)})" }) { matiereId = it.toInt() }
        NativeFormSection("${matiere.libelle} · ${if (mode == "examen") "Examen" else "Continu"} · max ${fmt(matiere.max)}") {
            data.eleves.forEach { eleve ->
                SecTextField(
                    grades[eleve.matricule].orEmpty(),
                    { grades[eleve.matricule] = it },
                    "${eleve.nom} · /${fmt(matiere.max)}",
                    true,
                )
            }
        }
        // The previous message and server errors are cleared before the request, so only this
        // save's outcome is shown.
        NativeButton("Enregistrer les notes", {
            saving = true
            message = null
            erreurs = emptyList()
            scope.launch {
                // The whole class is sent, not just edited rows. A blank or unparsable field is
                // sent as an empty mark, and a comma is accepted as the decimal point: "7,5" is sent as
                // 7.5.
                val notes = data.eleves.map { eleve ->
                    eleve.matricule to (grades[eleve.matricule].orEmpty().replace(',', '.').toDoubleOrNull())
                }
                // The payload maps each matricule to a one-entry map from subject id to mark text,
                // with a missing mark as "". For example, a grade typed "8" for subject 3 gives
                // matricule → {"3" → "8.0"}. Year, trimester and mode travel alongside it.
                api.primaireSave(data.salle, context.annee, context.trimestre, mode,
                    notes.associate { (matricule, note) -> matricule to mapOf(matiere.id.toString() to (note?.toString() ?: "")) })
                    .onSuccess {
                        // enregistrees is the count the server reports. Per-row errors it returns
                        // are listed as red notices above the form.
                        message = "${it.enregistrees} note(s) enregistrée(s)."
                        erreurs = it.erreurs
                        // Reloading changes data, which restarts the fill effect and replaces the
                        // typed text with the stored marks.
                        res.reload()
                    }
                    .onFailure { message = it.message }
                // Runs after either outcome, so the button's loading state always ends.
                saving = false
            }
        }, enabled = data.canSave, loading = saving, icon = Icons.Rounded.Save)
    }
}

/* ------------------------------------------------------- Notes par écolier */

@Composable
fun PrimaireNotesEleveScreen(onBack: () -> Unit) {
    // Read-only view of one pupil's marks for the selected trimester. matricule stays empty until
    // a pupil is picked.
    val context = rememberSecContext(rememberSectionsApi(), "primaire")
    val res = rememberPrimaireResultats(context)
    var matricule by remember { mutableStateOf("") }
    val data = res.data
    NativePage("Notes par écolier", onBack, subtitle = data?.salle) {
        SecFilters(context)
        PrimaireState(context, res.loading, res.error, data != null && data.eleves.isEmpty())
        if (data == null || data.eleves.isEmpty()) return@NativePage
        SecDropdown("Écolier", matricule, data.eleves.map { it.matricule to it.nom }, { matricule = it }, placeholder = "Choisir un écolier")
        // Nothing below is drawn until a pupil is chosen. The same stop applies if a reload no
        // longer contains the chosen matricule.
        val eleve = data.eleves.firstOrNull { it.matricule == matricule } ?: return@NativePage
        val trimestre = context.trimestre

        NativeCard {
            Text(eleve.nom, fontWeight = FontWeight.Bold, fontSize = 15.sp, color = NativePalette.text)
            // A blank level shows "—". The rank uses the class headcount as its denominator, e.g.
            // "Rang T2 : 4/31".
            Text("Niveau : ${data.niveau.ifBlank { "—" }} · Rang T$trimestre : ${eleve.rang(trimestre) ?: "—"}/${data.effectif}", color = NativePalette.muted, fontSize = 12.sp)
        }
        SecTable(
            headers = listOf("Matière", "Continu", "Examen", "Total", "Max"),
            rows = data.matieres.map { matiere ->
                val note = eleve.note(matiere.id, trimestre)
                // The columns are continuous mark, exam mark, combined total and the subject's
                // maximum, for the active trimester only.
                listOf(matiere.libelle, fmt(note?.c), fmt(note?.e), fmt(note?.tot), fmt(matiere.max))
            } + listOf(listOf("TOTAL", "", "", fmt(eleve.total(trimestre)), fmt(data.totalMax))),
        )
        NativeCard {
            // The annual line ignores the trimester filter and always shows whole-year total,
            // percentage, mention and rank.
            Text("Annuel : ${fmt(eleve.totalAnnuel)} · ${fmtPct(eleve.pctAnnuel)} · ${mentionAbregee(eleve.pctAnnuel)} · Rang ${eleve.rangAnnuel ?: "—"}/${data.effectif}", color = NativePalette.text, fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
        }
    }
}

/* ------------------------------------------------------------ Proclamation */

@Composable
fun PrimaireProclamationScreen(onBack: () -> Unit) {
    // Ranked list of a class for one trimester, with the class average of percentages.
    val context = rememberSecContext(rememberSectionsApi(), "primaire")
    val res = rememberPrimaireResultats(context)
    val data = res.data
    NativePage(
        "Proclamation — Primaire",
        onBack,
        subtitle = data?.let { "${it.salle} · ${periodeLabel(it.periodes, context.trimestre)}" },
    ) {
        SecFilters(context)
        PrimaireState(context, res.loading, res.error, data != null && data.eleves.isEmpty())
        if (data == null || data.eleves.isEmpty()) return@NativePage

        val trimestre = context.trimestre
        // Pupils without a rank get 9999 so they sort after all ranked ones, and equal ranks sort
        // by name. Ranks 2, none and 1 order as 1, 2, then the unranked pupil.
        val ordered = data.eleves.sortedWith(compareBy<SecEleveResultat> { it.rang(trimestre) ?: 9999 }.thenBy { it.nom })
        // Pupils without a percentage are left out of the average. For 60, 80 and none, the class
        // average is 70, not 140/3.
        val pcts = ordered.mapNotNull { it.pourcent(trimestre) }
        NativeMetrics(
            listOf(
                NativeMetric("Effectif", data.effectif.toString(), Icons.Rounded.Groups, NativePalette.blue),
                NativeMetric("Moyenne de classe", if (pcts.isEmpty()) "—" else fmtPct(pcts.average()), Icons.Rounded.BarChart, NativePalette.green),
            ),
        )
        // The form-teacher line appears only when the server sends a name.
        if (data.titulaire.isNotBlank()) Text("Titulaire : ${data.titulaire}", color = NativePalette.muted, fontSize = 12.sp)

        // Cards follow the ranked order. An unranked pupil shows "—" in place of its rank.
        ordered.forEach { eleve ->
            val pct = eleve.pourcent(trimestre)
            NativeCard {
                Text("${eleve.rang(trimestre) ?: "—"}/${data.effectif} · ${eleve.nom}", fontWeight = FontWeight.SemiBold, fontSize = 12.sp, color = NativePalette.muted)
                Text("${fmtPct(pct)} · ${mentionAbregee(pct)}", fontWeight = FontWeight.Bold, color = NativePalette.text, fontSize = 14.sp)
            }
        }
    }
}

/* ----------------------------------------------------------------- Palmarès */

@Composable
fun PrimairePalmaresScreen(onBack: () -> Unit) {
    // Annual ranking table with each trimester's percentage and rank side by side.
    val context = rememberSecContext(rememberSectionsApi(), "primaire")
    val res = rememberPrimaireResultats(context)
    val data = res.data
    NativePage("Palmarès — Primaire", onBack, subtitle = data?.let { "${it.salle} · Année ${it.annee}" }) {
        SecFilters(context, true, false)
        PrimaireState(context, res.loading, res.error, data != null && data.eleves.isEmpty())
        if (data == null || data.eleves.isEmpty()) return@NativePage

        val ordered = data.eleves.sortedWith(compareBy<SecEleveResultat> { it.rangAnnuel ?: 9999 }.thenBy { it.nom })
        // Exactly three labels are built, one per trimester, with "Trimestre" shortened to "Trim."
        // so headers fit the 58 dp columns.
        val periodes = (1..3).map { periodeLabel(data.periodes, it).replace("Trimestre", "Trim.") }
        SecTable(
            headers = listOf("Écolier", "${periodes[0]} %", "Rg", "${periodes[1]} %", "Rg", "${periodes[2]} %", "Rg", "Annuel %", "Rang", "Mention"),
            rows = ordered.map { e ->
                listOf(
                    e.nom,
                    fmt(e.pourcent(1)), e.rang(1)?.toString() ?: "—",
                    fmt(e.pourcent(2)), e.rang(2)?.toString() ?: "—",
                    fmt(e.pourcent(3)), e.rang(3)?.toString() ?: "—",
                    fmt(e.pctAnnuel), e.rangAnnuel?.toString() ?: "—",
                    mentionAbregee(e.pctAnnuel),
                )
            },
            widthDp = 58,
            rowColor = remember(ordered) {
                { index: Int, _: List<String> ->
                    if ((ordered[index].rangAnnuel ?: 0) in 1..3) NativePalette.green else null
                }
            },
        )
        Text("GD ≥80 % · D 70-79 · S 60-69 · RS 50-59 · E <50", color = NativePalette.muted, fontSize = 11.sp)
    }
}

/* ---------------------------------------------------------------- Statistiques */

@Composable
fun PrimaireStatsScreen(onBack: () -> Unit) {
    // Statistics are loaded for the whole section by year and trimester, not by class. Loading
    // waits until the context knows the year.
    val api = rememberSectionsApi()
    val context = rememberSecContext(api, "primaire")
    val res = rememberLoad(context.annee, context.trimestre, enabled = context.annee.isNotBlank()) {
        api.primaireStats(context.annee, context.trimestre)
    }
    val data = res.data
    NativePage(
        "Statistiques — Primaire",
        onBack,
        subtitle = context.overview?.let { "${periodeLabel(it.periodes, context.trimestre)} · Année ${context.annee}" },
    ) {
        context.error?.let { NativeNotice(it, true) }
        // While loading or on error, only the filters and a notice are shown.
        SecFilters(context, false)
        when {
            res.loading -> NativeLoading(3)
            res.error != null -> NativeNotice(res.error!!, true)
            // The empty notice needs loaded data, so it never appears while the request is
            // pending.
            data != null && data.classes.isEmpty() -> NativeNotice("Aucune classe primaire rattachée à un niveau.")
        }
        // Until data arrives the list is empty, so neither the metrics nor the class cards below
        // are drawn.
        val classes = data?.classes ?: emptyList()
        if (classes.isNotEmpty()) {
            // The section average is the plain mean of class averages, skipping classes without
            // one and not weighting by size. Classes averaging 60 (40 pupils) and 80 (10 pupils)
            // give 70.
            val section = classes.mapNotNull { it.moyenne }
            NativeMetrics(
                listOf(
                    NativeMetric("Écoliers", classes.sumOf { it.effectif }.toString(), Icons.Rounded.Groups, NativePalette.blue),
                    NativeMetric("Évalués", classes.sumOf { it.evalues }.toString(), Icons.Rounded.EditNote, NativePalette.purple),
                    NativeMetric("Moyenne section", if (section.isEmpty()) "—" else fmtPct(section.average()), Icons.Rounded.BarChart, NativePalette.green),
                    NativeMetric("Grande Distinction", classes.sumOf { it.gd }.toString(), Icons.Rounded.EmojiEvents, NativePalette.orange),
                ),
            )
        }
        classes.forEach { stat ->
            NativeCard {
                Text(stat.salle, fontWeight = FontWeight.Bold, color = NativePalette.text)
                Text(
                    "${stat.evalues}/${stat.effectif} évalués · moy. ${fmtPct(stat.moyenne)}",
                    color = NativePalette.muted,
                    fontSize = 12.sp,
                )
                // One count per mention band for this class.
                Text(
                    "GD ${stat.gd} · D ${stat.d} · S ${stat.s} · RS ${stat.rs} · E ${stat.e}",
                    color = NativePalette.muted,
                    fontSize = 11.sp,
                )
            }
        }
    }
}

/* ----------------------------------------------------------------- Bulletins */

@Composable
fun PrimaireBulletinScreen(onBack: () -> Unit) {
    // On-screen report card for one pupil across all three trimesters. Printing is left to the
    // web.
    val context = rememberSecContext(rememberSectionsApi(), "primaire")
    val res = rememberPrimaireResultats(context)
    var matricule by remember { mutableStateOf("") }
    val data = res.data
    NativePage("Bulletins Primaire", onBack, subtitle = data?.salle) {
        SecFilters(context, true, false)
        PrimaireState(context, res.loading, res.error, data != null && data.eleves.isEmpty())
        if (data == null || data.eleves.isEmpty()) return@NativePage
        SecDropdown("Écolier", matricule, data.eleves.map { it.matricule to it.nom }, { matricule = it }, placeholder = "Choisir un écolier")
        // Stops until a pupil is picked, or when the chosen matricule is missing after a reload.
        val eleve = data.eleves.firstOrNull { it.matricule == matricule } ?: return@NativePage

        NativeCard(accent = NativePalette.blue) {
            Text("📄 BULLETIN SCOLAIRE — ${data.salle.uppercase()}", fontWeight = FontWeight.Bold, color = NativePalette.navy)
            Text("${eleve.nom} · Matricule ${eleve.matricule}", fontWeight = FontWeight.SemiBold, color = NativePalette.text)
            Text("Niveau : ${data.niveau.ifBlank { "—" }}", color = NativePalette.muted, fontSize = 12.sp)
        }
        // The spread inserts the three trimester labels between "Max" and "Total", giving six
        // headers to match the six cells of every row.
        SecTable(
            headers = listOf("Matière", "Max",
                *(1..3).map { periodeLabel(data.periodes, it).replace("Trimestre", "Trim.") }.toTypedArray(),
                "Total"),
            rows = data.matieres.map { matiere ->
                val cells = (1..3).map { eleve.note(matiere.id, it)?.tot }
                // The last cell sums only the trimesters that have a total. 12, none and 15 give
                // 27, and a subject with no total in any trimester passes null to fmt.
                listOf(matiere.libelle, fmt(matiere.max), fmt(cells[0]), fmt(cells[1]), fmt(cells[2]), fmt(cells.filterNotNull().takeIf { it.isNotEmpty() }?.sum()))
            } + listOf(
                listOf("TOTAL", fmt(data.totalMax), fmt(eleve.total(1)), fmt(eleve.total(2)), fmt(eleve.total(3)), fmt(eleve.totalAnnuel)),
                listOf("POURCENTAGE", "", fmt(eleve.pourcent(1)), fmt(eleve.pourcent(2)), fmt(eleve.pourcent(3)), fmt(eleve.pctAnnuel)),
                listOf(
                    "PLACE",
                    "",
                    eleve.rang(1)?.let { "$it/${data.effectif}" } ?: "—",
                    eleve.rang(2)?.let { "$it/${data.effectif}" } ?: "—",
                    eleve.rang(3)?.let { "$it/${data.effectif}" } ?: "—",
                    eleve.rangAnnuel?.let { "$it/${data.effectif}" } ?: "—",
                ),
            ),
        )
        NativeCard {
            // Rank 1 reads "Premier" and ranks 2 and 3 read "Honneur". A missing rank becomes 9999
            // and shows "—".
            Text("Mérite : ${if (eleve.rangAnnuel == 1) "🥇 Premier" else if ((eleve.rangAnnuel ?: 9999) <= 3) "🥈 Honneur" else "—"}", color = NativePalette.text, fontSize = 12.sp)
            Text("Annuel : ${fmtPct(eleve.pctAnnuel)} · ${mentionAbregee(eleve.pctAnnuel)}", color = NativePalette.muted, fontSize = 12.sp)
        }
        Text("L'impression des bulletins (modèle officiel de la classe) reste disponible depuis le web.", color = NativePalette.muted, fontSize = 11.sp)
    }
}

/* ------------------------------------------------------------------ TENAFEP */

private fun statutColor(statut: String): Color = when (statut) {
    "admis" -> NativePalette.green
    "recale" -> NativePalette.pink
    "liste_attente" -> NativePalette.orange
    else -> Color(0xFF8A99B5)
}

/**
 * Manages the year's TENAFEP candidates: import of eligible pupils, search, edit and removal.
 * annee starts blank, and data, error and message are filled by load.
 */
@Composable
fun PrimaireTenafepScreen(onBack: () -> Unit) {
    val api = rememberSectionsApi()
    val scope = rememberCoroutineScope()
    var annee by remember { mutableStateOf("") }
    var data by remember { mutableStateOf<SecTenafep?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    var recherche by remember { mutableStateOf("") }

    var selected by remember { mutableStateOf<SecCandidat?>(null) }
    var toDelete by remember { mutableStateOf<SecCandidat?>(null) }

    // Shared by the first load and by every action below. error is cleared only on success, and
    // message is replaced only when the server sends a non-blank one, so an earlier action's
    // message can stay on screen.
    suspend fun load() {
        api.tenafep(annee).onSuccess {
            data = it
            error = null
            // The first call uses a blank year and adopts the server's year. That change restarts
            // the effect, so a second load follows for that explicit year.
            if (annee.isBlank()) annee = it.annee
            if (it.message.isNotBlank()) message = it.message
        }.onFailure { error = it.message ?: "Chargement impossible." }
    }
    // Changing the year, from the dropdown or from load itself, reruns load.
    LaunchedEffect(annee) { load() }

    val d = data
    NativePage(
        "TENAFEP",
        onBack,
        subtitle = "Candidats 6ème Primaire · ${d?.annee.orEmpty()}",
    ) {
        error?.let { NativeNotice(it, true) }
        message?.let { NativeNotice(it) }
        // Nothing past the notices is drawn until one load has succeeded.
        if (d == null) return@NativePage

        // Métriques
        NativeMetrics(
            listOf(
                NativeMetric("Candidats", d.candidats.size.toString(), Icons.Rounded.Groups, NativePalette.blue),
                NativeMetric("Admis", d.candidats.count { it.statut == "admis" }.toString(), Icons.Rounded.CheckCircle, NativePalette.green),
                NativeMetric("Attente", d.candidats.count { it.statut == "liste_attente" }.toString(), Icons.Rounded.Schedule, NativePalette.orange),
            ),
        )

        // Import des éligibles
        NativeTitle("Candidats éligibles (6ème A/B)")
        // The options come from the loaded list of years. Picking one only changes annee, and the
        // effect above reloads.
        SecDropdown(
            "Année d'inscription",
            annee,
            d.annees.map { it.toString() to it.toString() },
            { annee = it },
        )
        // Imports for the year selected in the dropdown. saving stays true until both the request
        // and the follow-up reload have finished.
        NativeButton("Importer les éligibles", {
            saving = true
            scope.launch {
                api.tenafepInscrireTous(annee, "")
                    .onSuccess { message = it.message; load() }
                    .onFailure { error = it.message }
                saving = false
            }
        }, loading = saving, icon = Icons.Rounded.GroupAdd)

        // Liste
        NativeTitle("Liste des candidats (${d.candidats.size})")
        // The notice does not stop the page, so the search field is still drawn under it.
        if (d.candidats.isEmpty()) {
            NativeNotice("Aucun candidat. Importez les éligibles d'abord.")
        }
        // The search only filters the cards. The metrics and the count in the title above still
        // reflect the full list.
        SecTextField(recherche, { recherche = it }, "Rechercher un candidat")
        // Matches a case-insensitive substring of the name. A blank search shows every candidate.
        d.candidats
            .filter { recherche.isBlank() || it.nom.contains(recherche, ignoreCase = true) }
            .forEach { candidat ->
                NativeCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(candidat.nom, fontWeight = FontWeight.Bold, fontSize = 14.sp, color = NativePalette.text)
                            Text(
                                "📄 ${candidat.numeroCandidat.ifBlank { "—" }} · 🏫 ${candidat.centre.ifBlank { "—" }}",
                                fontSize = 11.sp, color = NativePalette.muted,
                            )
                            if (candidat.pourcentage != null) {
                                Text("💯 ${fmt(candidat.pourcentage)}%", fontSize = 11.sp, color = NativePalette.muted)
                            }
                            if (candidat.ecoleOrientation.isNotBlank()) {
                                Text("🎓 ${candidat.ecoleOrientation}", fontSize = 11.sp, color = NativePalette.green, fontWeight = FontWeight.Bold)
                            }
                            // A known status key shows its label. Any other key is shown as is and
                            // gets the grey fallback color from statutColor.
                            Text(
                                TENAFEP_STATUTS.firstOrNull { it.first == candidat.statut }?.second ?: candidat.statut,
                                fontSize = 11.sp, color = statutColor(candidat.statut), fontWeight = FontWeight.SemiBold,
                            )
                        }
                        // Setting the selection opens the edit dialog drawn after the page.
                        IconButton(onClick = { selected = candidat }) {
                            Icon(Icons.Rounded.Edit, "Modifier", tint = NativePalette.blue)
                        }
                        // Setting toDelete opens the confirmation dialog drawn after the page.
                        IconButton(onClick = { toDelete = candidat }) {
                            Icon(Icons.Rounded.Delete, "Retirer", tint = NativePalette.pink)
                        }
                    }
                }
            }
    }

    // Édition
    selected?.let { candidat ->
        var numero by remember(candidat.id) { mutableStateOf(candidat.numeroCandidat) }
        // Each field starts from the candidate's stored value. Keying on the id resets the fields
        // if the selection moves to another candidate without closing.
        var centre by remember(candidat.id) { mutableStateOf(candidat.centre) }
        var statut by remember(candidat.id) { mutableStateOf(candidat.statut) }
        // The percentage is edited as text, with a dot as decimal separator, and is empty when
        // none is stored.
        var pct by remember(candidat.id) { mutableStateOf(candidat.pourcentage?.let { fmt(it, 2).replace(',', '.') } ?: "") }
        var ecole by remember(candidat.id) { mutableStateOf(candidat.ecoleOrientation) }
        var dateO by remember(candidat.id) { mutableStateOf(candidat.dateOrientation) }
        var obs by remember(candidat.id) { mutableStateOf(candidat.observations) }
        SecFormDialog(
            candidat.nom,
            { selected = null },
            {
                // Uses the year of the displayed list, not the dropdown state, and shadows the
                // outer annee. The dialog closes before the request is sent, and no saving
                // indicator is shown.
                val annee = data?.annee.orEmpty()
                selected = null
                scope.launch {
                    // The candidate is named by its id. A blank or unparsable percentage is sent
                    // empty.
                    api.tenafepUpdate(
                        annee, SecCandidatEdit(candidat.id, numero, centre, statut,
                            pct.replace(',', '.').toDoubleOrNull()?.toString().orEmpty(), ecole, dateO, obs),
                    ).onSuccess { message = it.message; load() }
                        .onFailure { error = it.message }
                }
            },
        ) {
            SecTextField(numero, { numero = it }, "N° candidat")
            SecTextField(centre, { centre = it }, "Centre d'examen")
            Text("Statut", color = NativePalette.muted, fontSize = 12.sp)
            // The statuses come from TENAFEP_STATUTS with the waiting-list label shortened to
            // "Attente", and each chip is colored by statutColor.
            SecChoiceRow(
                options = TENAFEP_STATUTS.map { it.first to it.second.replace("Liste d'attente", "Attente") },
                selected = statut,
                onSelect = { statut = it },
                colorOf = ::statutColor,
            )
            // The value is re-parsed on confirm, so "65,5" is sent as 65.5 and unparsable text is
            // sent empty.
            SecTextField(pct, { pct = it }, "Pourcentage obtenu", true)
            SecTextField(ecole, { ecole = it }, "École d'orientation")
            SecTextField(dateO, { dateO = it }, "Date d'orientation (AAAA-MM-JJ)")
            SecTextField(obs, { obs = it }, "Observations", false, false)
        }
    }

    // Asks for confirmation before removing a candidate. As with editing, the dialog closes first
    // and the list reloads only on success.
    toDelete?.let { candidat ->
        SecFormDialog(
            "Retirer ce candidat ?",
            { toDelete = null },
            {
                // The year comes from the loaded list, matching the list the candidate was chosen
                // from.
                val annee = data?.annee.orEmpty()
                toDelete = null
                scope.launch {
                    // The candidate is named by id within that year. A failure sets error, and the
                    // list stays as it was.
                    api.tenafepRetirer(annee, candidat.id)
                        .onSuccess { message = it.message; load() }
                        .onFailure { error = it.message }
                }
            },
            "Retirer",
            true,
        ) {
            Text("${candidat.nom} sera retiré de la liste des candidats TENAFEP.", color = NativePalette.text, fontSize = 13.sp)
        }
    }
}
