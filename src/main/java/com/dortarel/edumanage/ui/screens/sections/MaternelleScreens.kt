/*
 * Nursery-school evaluation screens: a module hub, appreciation entry, a yearly or per-period
 * synthesis, class statistics and a per-child report card. Each screen builds a SecContext for the
 * "prescolaire" section, then reads that context's selected class, year and trimester. The
 * class-based screens load their data through rememberDossier, which reloads whenever those keys
 * change. MaternelleState then shows a notice for errors, a missing class, loading or an empty
 * class before any content. The appreciation screen keeps editable state in remembered holders and
 * shares them with its content and with an edit dialog whose save runs in a coroutine.
 */
package com.dortarel.edumanage.ui.screens.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Assignment
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.Category
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.EditNote
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Layers
import androidx.compose.material.icons.rounded.School
import androidx.compose.material.icons.rounded.Star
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.network.SecDomaine
import com.dortarel.edumanage.data.network.SecEnfant
import com.dortarel.edumanage.data.network.SecMaternelleStat
import com.dortarel.edumanage.data.network.SecResultatOfficiel
import com.dortarel.edumanage.data.network.SecMaternelleResponse
import com.dortarel.edumanage.ui.native_.NativeAction
import com.dortarel.edumanage.ui.native_.NativeActionTile
import com.dortarel.edumanage.ui.native_.NativeCard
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

/**
 * Pairs of stored decision code and display label; the empty code is the "not decided" entry. The
 * dialog's dropdown uses these pairs, and BulletinSignature maps a stored code back to its label.
 */
internal val DECISIONS = listOf(
    "" to "— Non décidé —",
    "admis" to "Admis(e) en classe supérieure",
    "maintenu" to "Maintenu(e) dans la même classe",
    "oriente" to "Orienté(e) vers…"
)
/**
 * Hub screen: it passes module titles to onOpen, and the modules offered depend on the loaded
 * overview's isTeacher flag.
 */
@Composable
fun MaternelleHubScreen(onBack: () -> Unit, onOpen: (String) -> Unit) {
    val context = rememberSecContext(rememberSectionsApi(), "prescolaire")
    // The overview stays null until the section context has loaded it, so every branch below has
    // to handle null.
    val t = context.overview
    NativePage("Évaluations — Maternelle", onBack, sub = t?.section?.libelle) {
        context.error?.let { NativeNotice(it, true) }
        if (t == null) {
            // The loading placeholder appears only when there is no error, so a failed load shows
            // just the error notice; the return skips the metrics and modules.
            if (context.error == null) NativeLoading(3)
            return@NativePage
        }
        NativeMetrics(listOf(
            NativeMetric("Classes", t.salles.size.toString(), Icons.Rounded.School, NativePalette.pink),
            NativeMetric("Période active", periodeLabel(t.periodes, t.trimestre), Icons.Rounded.CalendarMonth, NativePalette.green)
        ))
        // Les enseignants n'ont que la saisie et la synthèse ; la direction a tous les modules.
        val actions = buildList {
            // Both branches open "Notes Primaire/Préscolaire" and the same synthesis title, so the
            // entry grid and the synthesis are reached by the same route whatever the role.
            if (t.isTeacher) {
                add(NativeAction("Saisie (grille officielle)", Icons.Rounded.EditNote, NativePalette.blue) {
                    onOpen("Notes Primaire/Préscolaire")
                })
                add(NativeAction("Synthèse annuelle", Icons.Rounded.Layers, NativePalette.purple) {
                    onOpen("Maternelle · Synthèse annuelle")
                })
            } else {
                add(NativeAction("Appréciations", Icons.Rounded.Star, NativePalette.orange) {
                    onOpen("Maternelle · Appréciations")
                })
                add(NativeAction("Synthèse annuelle", Icons.Rounded.Layers, NativePalette.purple) {
                    onOpen("Maternelle · Synthèse annuelle")
                })
                add(NativeAction("Statistiques", Icons.Rounded.BarChart, NativePalette.cyan) {
                    onOpen("Maternelle · Statistiques")
                })
                add(NativeAction("Bulletins Maternelle", Icons.Rounded.Description, NativePalette.green) {
                    onOpen("Maternelle · Bulletins")
                })
                add(NativeAction("Périodes Maternelle", Icons.Rounded.CalendarMonth, NativePalette.blue) {
                    onOpen("Maternelle · Périodes")
                })
                add(NativeAction("Domaines / Compétences", Icons.Rounded.Category, NativePalette.pink) {
                    onOpen("Maternelle · Domaines")
                })
                add(NativeAction("Grille officielle", Icons.Rounded.Assignment, NativePalette.navy) {
                    onOpen("Notes Primaire/Préscolaire")
                })
            }
        }
        NativeTitle("Modules")
        NativeGrid(actions, cols = 3) { NativeActionTile(it) }
        NativeCard {
            Text(
                "Les modules utilisent le même socle que la plateforme : vos accès portent sur uniquement les classes maternelles affectées.",
                color = NativePalette.muted, fontSize = 12.sp
            )
        }
    }
}
/** Charge le dossier maternelle d'une salle pour une année et un trimestre. */
@Composable
private fun rememberDossier(context: SecContext, trimestre: Int = 0): Loadable<SecMaternelleResponse> {
    // The load is keyed on class, year and trimester, so changing any filter reloads. It stays
    // disabled while no class is chosen, which keeps the API from being called with a blank class.
    val api = rememberSectionsApi()
    return rememberLoad(context.salle, context.annee, trimestre, enabled = context.salle.isNotBlank()) {
        api.maternelle(context.salle, context.annee, trimestre)
    }
}
/** État (erreur / aucune classe / chargement / classe vide) commun aux écrans maternelle. */
@Composable
internal fun MaternelleState(context: SecContext, loading: Boolean, loadError: String?, noChildren: Boolean) {
    // The context error is shown as well as whichever state below applies. The first true branch
    // wins, so a scope with no nursery classes hides the loading and empty-class notices.
    context.error?.let { NativeNotice(it, true) }
    when {
        // This branch needs a loaded overview. While the overview is still null, control falls
        // through to the class checks.
        context.overview != null && context.overview?.salles.isNullOrEmpty() ->
            NativeNotice("Aucune classe de la section Maternelle dans votre portée.")
        context.salle.isBlank() -> NativeNotice("Choisissez une classe maternelle.")
        loading -> NativeLoading(4)
        loadError != null -> NativeNotice(loadError, true)
        noChildren -> NativeNotice("Aucun enfant inscrit dans cette classe pour cette année.")
    }
}
/**
 * Appreciation entry screen. The state is held as MutableState objects rather than plain
 * delegates, so MaternelleAppreciationsContent can read and write the same values.
 */
@Composable
fun MaternelleAppreciationsScreen(onBack: () -> Unit, onOpenModule: (String) -> Unit) {
    val api = rememberSectionsApi()
    val scope = rememberCoroutineScope()
    val context = rememberSecContext(api, "prescolaire")
    val loadable = rememberDossier(context)
    val domaineIdState = remember { mutableStateOf(0) }
    var domaineId by domaineIdState
    val saisie = remember { mutableStateMapOf<String, String>() }
    val savingState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val successState = remember { mutableStateOf<String?>(null) }
    // Édition du bulletin (absences / remarques / décision) d'un enfant.
    val selectedEnfantState = remember { mutableStateOf<SecEnfant?>(null) }
    var selectedEnfant by selectedEnfantState
    val data = loadable.data
    LaunchedEffect(data, domaineId, context.trimestre) {
        // The map is cleared first, so values typed for another domain, trimester or dataset never
        // survive a switch.
        saisie.clear()
        val d = data ?: return@LaunchedEffect
        // If the selected domain is not in the loaded data, the first domain is selected, or 0
        // when there are none. For example, with domains 5 and 7 and domaineId 0, it becomes 5,
        // and the changed key relaunches this effect to refill the map.
        if (d.domaines.none { it.id == domaineId }) domaineId = d.domaines.firstOrNull()?.id ?: 0
        // The map is keyed by matricule, and each value is the child's stored code for the current
        // domain and trimester.
        d.eleves.forEach { e -> saisie[e.matricule] = e.code(domaineId, context.trimestre) }
    }
    NativePage(
        "Appréciations — Maternelle",
        onBack,
        sub = data?.let { "${it.salle} · ${periodeLabel(it.periodes, context.trimestre)}" }
    ) {
        MaternelleAppreciationsContent(
            context, onOpenModule, loadable, data, scope, api,
            successState, errorState, domaineIdState, saisie, selectedEnfantState, savingState,
        )
    }
    // The bulletin dialog is composed only while a child is selected, and dismissing it clears
    // that selection.
    selectedEnfant?.let { enfant ->
        val absences = remember(enfant.matricule) {
            // There are three slots, indexes 0 to 2, for periods 1 to 3. A missing absence count
            // becomes an empty string. The buffers are remembered per matricule, so choosing
            // another child starts from that child's saved values.
            mutableStateMapOf<Int, String>().apply {
                for (i in 0..2) put(i, enfant.infos.absences.getOrNull(i)?.toString().orEmpty())
            }
        }
        val remarques = remember(enfant.matricule) {
            mutableStateMapOf<Int, String>().apply {
                for (i in 0..2) put(i, enfant.infos.remarques.getOrNull(i).orEmpty())
            }
        }
        // The decision and its detail start from the child's stored values and are only sent when
        // the user saves.
        var decision by remember(enfant.matricule) { mutableStateOf(enfant.infos.decision) }
        var detail by remember(enfant.matricule) { mutableStateOf(enfant.infos.decisionDetail) }
        // On save, the selection is cleared first, which closes the dialog. Then, only if the
        // class data is loaded, the save is launched with the edited buffers, the loadable and the
        // message states.
        SecFormDialog(
            title = "Bulletin — ${enfant.nom}",
            onDismiss = { selectedEnfant = null },
            onSave = {
                selectedEnfant = null
                if (data != null) scope.launch {
                    saveEleveAppreciations(
                        api, data, enfant, absences, remarques, decision, detail,
                        loadable, successState, errorState,
                    )
                }
            }
        ) {
            for (i in 0..2) {
                val label = periodeLabel(data?.periodes.orEmpty(), i + 1)
                // The absence input keeps only digits, so typing "1a2" stores "12".
                SecTextField(
                    absences[i].orEmpty(), { absences[i] = it.filter { c -> c.isDigit() } },
                    "Absences — $label", numeric = true
                )
                SecTextField(remarques[i].orEmpty(), { remarques[i] = it }, "Remarque — $label")
            }
            SecDropdown(
                label = "Décision de fin d'année",
                value = decision,
                options = DECISIONS,
                onChange = { decision = it }
            )
            SecTextField(detail, { detail = it }, "Détail (si orientation)")
        }
    }
}
/**
 * Synthesis screen: it shows the official results for one chosen period or the year, or for
 * classes not on the official model, a table of per-domain syntheses.
 */
@Composable
fun MaternelleSyntheseScreen(onBack: () -> Unit) {
    val context = rememberSecContext(rememberSectionsApi(), "prescolaire")
    var trimSel by remember { mutableStateOf(0) } // 0 = Annuel, 1..3 = périodes
    // trimSel is sent as the trimester, 0 meaning the whole year, so choosing a segment reloads
    // the file with a new key.
    val loadable = rememberDossier(context, if (trimSel == 0) 0 else trimSel)
    val data = loadable.data
    NativePage("Synthèse annuelle — Maternelle", onBack, sub = data?.salle) {
        SecFilters(context, showTrimestre = false)
        // The empty-class notice applies only to non-official classes. The official branch reports
        // an empty result list itself.
        MaternelleState(context, loadable.loading, loadable.error, data != null && !data.officiel && data.eleves.isEmpty())
        data?.let { d ->
            if (d.officiel) {
                // Synthèse officielle : Annuel ou un trimestre.
                val options = listOf("Annuel") + (1..3).map { periodeLabel(d.periodes, it) }
                // Segment index n matches trimester n: index 0 is "Annuel" and indexes 1 to 3 are
                // the period labels.
                NativeSegments(options, trimSel) { trimSel = it }
                // The notice is styled as an error only while appreciations are missing.
                NativeNotice(
                    if (d.manquantes > 0) "${d.manquantes} appréciation(s) manquante(s) avant la proclamation."
                    else "Toutes les appréciations sont saisies.",
                    d.manquantes > 0
                )
                d.resultats.forEach { r ->
                    NativeCard { SyntheseResultCard(r) }
                }
                if (d.resultats.isEmpty()) NativeNotice("Aucun enfant inscrit dans cette classe pour cette année.")
            } else if (d.domaines.isNotEmpty()) {
                Text(
                    "Synthèse : appréciation la plus fréquente des 3 trimestres (la meilleure en cas d'égalité).",
                    fontSize = 11.sp, color = NativePalette.muted
                )
                val headers = listOf("Enfant") + d.domaines.map { it.libelle }
                // There is one row per child in d.eleves order and one cell per domain in
                // d.domaines order. SyntheseCell depends on this: row r is eleves[r] and column c
                // is domaines[c - 1], with column 0 holding the name.
                val rows = d.eleves.map { e -> listOf(e.nom) + d.domaines.map { e.syntheseDe(it.id) } }
                SecTable(headers, rows, minWidth = 78, cell = SyntheseCell(d))
            }
        }
    }
}
/**
 * Statistics screen: the data is loaded per year and trimester across every class, so the class
 * filter is hidden.
 */
@Composable
fun MaternelleStatsScreen(onBack: () -> Unit) {
    val api = rememberSectionsApi()
    val context = rememberSecContext(api, "prescolaire")
    // The load waits until a year is known, and it reloads when the year or trimester changes.
    val res = rememberLoad(context.annee, context.trimestre, enabled = context.annee.isNotBlank()) {
        api.maternelleStats(context.annee, context.trimestre)
    }
    val data = res.data
    NativePage(
        "Statistiques — Préscolaire",
        onBack,
        sub = context.overview?.let {
            "${periodeLabel(it.periodes, context.trimestre)} · Année ${context.annee}"
        }
    ) {
        context.error?.let { NativeNotice(it, true) }
        SecFilters(context, showSalle = false)
        // At most one status notice is shown. Any class data that is present is still rendered
        // below it.
        when {
            res.loading -> NativeLoading(3)
            res.error != null -> NativeNotice(res.error!!, true)
            data != null && data.classes.isEmpty() ->
                NativeNotice("Aucune classe maternelle rattachée à un niveau.")
        }
        val stats = data?.classes.orEmpty()
        if (stats.isNotEmpty()) {
            // The figures are summed over all classes. For example, classes with 12 and 15
            // children show 27 children.
            val effectif = stats.sumOf { it.effectif }
            val total = stats.sumOf { it.total }
            NativeMetrics(listOf(
                NativeMetric("Enfants", effectif.toString(), Icons.Rounded.Groups, NativePalette.pink),
                NativeMetric("Appréciations", total.toString(), Icons.Rounded.Star, NativePalette.orange)
            ))
        }
        stats.forEach { st ->
            NativeCard { MaternelleStatCard(st) }
        }
    }
}
/**
 * Report-card screen: pick a child, then see the period codes and the synthesis for each domain,
 * with the year-end decision.
 */
@Composable
fun MaternelleBulletinScreen(onBack: () -> Unit) {
    val context = rememberSecContext(rememberSectionsApi(), "prescolaire")
    val loadable = rememberDossier(context)
    // An empty id means no child is picked. The id is not reset when the class changes, so a
    // matricule that is not in the new class just hides the card until another child is picked.
    val enfantId = remember { mutableStateOf("") }
    val data = loadable.data
    NativePage("Bulletins Maternelle", onBack, sub = data?.salle) {
        SecFilters(context, showTrimestre = false)
        MaternelleState(context, loadable.loading, loadable.error, data != null && !data.officiel && data.eleves.isEmpty())
        data?.let { d ->
            if (d.officiel) {
                // Modèle officiel : le bulletin s'imprime depuis le web.
                NativeNotice("Cette classe utilise le modèle officiel MINEDUC : le bulletin officiel s'imprime depuis le web.")
                // Official classes stop here; no in-app bulletin is rendered for them.
                return@let
            }
            if (d.eleves.isEmpty()) return@let
            SecDropdown("Enfant", enfantId.value, d.eleves.map { it.matricule to it.nom }, onChange = { enfantId.value = it }, allLabel = "Choisir un enfant")
            val enfant = d.eleves.find { it.matricule == enfantId.value } ?: return@let
            NativeCard(accent = NativePalette.pink) { BulletinHeader(enfant, d) }
            // The period labels are shortened for the table headers by replacing "Trimestre" with
            // "Trim.".
            val trims = (1..3).map { periodeLabel(d.periodes, it).replace("Trimestre", "Trim.") }
            // Only domains in the categories "domaine" and "comportement" get a table, one per
            // category. A category with no domains is skipped, title included.
            listOf("domaine" to "Domaines d'activités", "comportement" to "Comportement").forEach { (cat, titre) ->
                val list = d.domaines.filter { it.categorie == cat }
                if (list.isEmpty()) return@forEach
                NativeTitle(titre)
                val headers = listOf(if (cat == "domaine") "Domaine" else "Comportement") + trims + "Synthèse"
                // Each row holds the domain label, the three period codes (a dash where blank) and
                // the synthesis code, so it lines up with the headers.
                val rows = list.map { dom ->
                    listOf(dom.libelle) +
                        (1..3).map { t -> enfant.code(dom.id, t).ifBlank { "—" } } +
                        enfant.syntheseDe(dom.id)
                }
                // The cell colourer gets the filtered list, so row r refers to list[r] and not to
                // the full domain list.
                SecTable(headers, rows, minWidth = 66, cell = BulletinCell(enfant, list))
            }
            NativeCard { BulletinSignature(enfant, d) }
            Text("L'impression des bulletins reste disponible depuis le web.", fontSize = 11.sp, color = NativePalette.muted)
        }
    }
}

/** Résultat officiel d'un enfant : appréciations saisies, pourcentage et rang. */
@Composable
private fun ColumnScope.SyntheseResultCard(r: SecResultatOfficiel) {
    // The name takes the leftover width, so the rank chip, shown only when a rank exists, stays at
    // the right edge.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(r.nom, color = NativePalette.text, fontWeight = FontWeight.Bold, fontSize = 14.sp, modifier = Modifier.weight(1f))
        r.rang?.let { SecChip("Rang $it", NativePalette.blue) }
    }
    // Entered and expected counts are shown as a fraction, for example 14/16.
    SecKeyValue("Appréciations saisies", "${r.saisies}/${r.attendues}")
    SecKeyValue("TB · B · AB", "${r.tb} · ${r.b} · ${r.ab}")
    SecKeyValue("Pourcentage", fmtPct(r.pct), strong = true)
    // The missing-count line appears only when the count is above zero.
    if (r.manquantes > 0) Text("${r.manquantes} manquante(s)", color = NativePalette.pink, fontSize = 12.sp)
}

/** Couleur des cellules de synthèse : la colonne 0 porte le nom, les suivantes un domaine chacune. */
private fun SyntheseCell(d: SecMaternelleResponse): (Int, Int) -> Color? = { r, c ->
    if (c == 0) null else appreciationColor(d.eleves[r].syntheseDe(d.domaines[c - 1].id))
}

/** Répartition des appréciations d'une classe. */
@Composable
private fun ColumnScope.MaternelleStatCard(st: SecMaternelleStat) {
    // The level is appended only when it is not blank.
    Text(st.salle + if (st.niveau.isNotBlank()) " · ${st.niveau}" else "", color = NativePalette.text, fontWeight = FontWeight.Bold, fontSize = 14.sp)
    SecKeyValue("Enfants", st.effectif.toString())
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The five codes always appear in this fixed order, each chip coloured by its own code,
        // even when its count is zero.
        listOf("TB" to st.tb, "B" to st.b, "AB" to st.ab, "I" to st.i, "NA" to st.na).forEach { (code, n) ->
            SecChip("$code $n", appreciationColor(code))
        }
    }
    SecKeyValue("Appréciations", st.total.toString(), strong = true)
}

/** Couleur des cellules du bulletin (voir [domaineAppreciationColor]). */
private fun BulletinCell(enfant: SecEnfant, doms: List<SecDomaine>): (Int, Int) -> Color? = { r, c ->
    domaineAppreciationColor(enfant, doms, r, c)
}

/** Pied du bulletin : décision de fin d'année et signature. */
@Composable
private fun ColumnScope.BulletinSignature(enfant: SecEnfant, d: SecMaternelleResponse) {
    // The stored decision code is shown by its DECISIONS label, and falls back to the raw code
    // when no pair matches.
    SecKeyValue("Décision", DECISIONS.firstOrNull { it.first == enfant.infos.decision }?.second ?: enfant.infos.decision, strong = true)
    if (enfant.infos.decisionDetail.isNotBlank()) SecKeyValue("Détail", enfant.infos.decisionDetail)
    // A dash replaces a blank class teacher name, so the signature line is never empty.
    SecKeyValue("Signature de l'éducateur(trice)", d.titulaire.ifBlank { "—" })
}

/** Choix d'une appréciation (TB, B, AB, I, NA) ; un second appui l'efface. */
@Composable
internal fun SecAppreciationPicker(code: String, onChoose: (String) -> Unit) {
    // The width is fixed at 220 dp. Each code is both the value and the visible label. With
    // deselectable set, tapping the selected code again clears it, as the doc comment says.
    Box(Modifier.width(220.dp)) {
        SecChoiceRow(APPRECIATIONS.map { it to it }, code, onChoose, deselectable = true, colorFor = ::appreciationColor)
    }
}
