/*
 * The native discipline screens used while the school server has no discipline pages (App.kt's
 * LegacyDisciplineScreen): hub, dashboard, incidents, sanctions, justifications, délibérations,
 * statistics, configuration, attendance history per class, conduct marks and a pupil's file. Each
 * loads its answer through DisciplineLoad and draws it with the discipline pieces of this package.
 */
package com.dortarel.edumanage.ui.screens.discipline

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Gavel
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.network.DisciplineDecisionDto
import com.dortarel.edumanage.data.network.DisciplineIncidentDto
import com.dortarel.edumanage.data.network.DisciplineIncidentsResponse
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.ui.components.EduBanner
import com.dortarel.edumanage.ui.components.EduCard
import com.dortarel.edumanage.ui.components.EduChip
import com.dortarel.edumanage.ui.components.EduEmptyState
import com.dortarel.edumanage.ui.components.EduListRow
import com.dortarel.edumanage.ui.components.EduPrimaryButton
import com.dortarel.edumanage.ui.components.EduScreenScaffold
import com.dortarel.edumanage.ui.components.EduSearchField
import com.dortarel.edumanage.ui.components.EduSectionTitle
import com.dortarel.edumanage.ui.components.EduSecondaryButton
import com.dortarel.edumanage.ui.components.EduSkeletonList
import com.dortarel.edumanage.ui.components.EduStatusPill
import com.dortarel.edumanage.ui.components.eduTextFieldColors
import com.dortarel.edumanage.ui.screens.finance.LEGACY_DISCIPLINE_SCREENS
import com.dortarel.edumanage.ui.theme.EduColors
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn
import org.koin.compose.getKoin

/**
 * Looks up the EduApiClient in Koin once and keeps it in remember, so recompositions at the same
 * call site reuse the same client instead of asking Koin again.
 */
@Composable
private fun rememberClient(): EduApiClient {
    val koin = getKoin()
    return remember { koin.get<EduApiClient>() }
}

/**
 * Today's date in the device's default time zone, as kotlinx-datetime's ISO text (year-month-day).
 * It is read when the save button is pressed and passed as the date field of new sanctions and
 * délibérations.
 */
private fun today(): String = Clock.System.todayIn(TimeZone.currentSystemDefault()).toString()

/** Charge à chaque changement de [keys] : squelette, puis bandeau d'erreur ou contenu. */
@Composable
private fun <T : Any> DisciplineLoad(vararg keys: Any?, load: suspend (EduApiClient) -> Result<T>, content: @Composable (T) -> Unit) {
    // Each DisciplineLoad call site gets its own client, data and error slots, so two calls in one
    // screen (as in DisciplineHistoryScreen) never share results.
    val client = rememberClient()
    // Neither slot is keyed on keys. When the keys change, the previous data stays on screen until
    // the new load succeeds, so no skeleton is shown between loads.
    var data by remember { mutableStateOf<T?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // The effect restarts whenever any key changes, and Compose cancels the load still running for
    // the old keys. Unit as the only key therefore loads once each time the screen enters
    // composition.
    LaunchedEffect(*keys) {
        // Success sets the data and clears any earlier error. Failure sets the message but keeps
        // the old data, so a failed reload shows the banner above the previous content.
        load(client).onSuccess { data = it; error = null }.onFailure { error = it.message ?: "Chargement impossible." }
    }
    // The banner is drawn before the content, so an error from a reload appears above the stale
    // data, not in its place.
    error?.let { EduBanner(text = it, color = EduColors.red) }
    val loaded = data
    // The skeleton appears only before the first answer and while no error is set. A first load
    // that fails therefore shows just the banner.
    if (loaded != null) content(loaded) else if (error == null) EduSkeletonList(5)
}

/**
 * Single-choice chip strip. A chip is selected when its text equals selected, so duplicate options
 * light up together, and onSelect receives the option text itself. An empty list draws an empty
 * row.
 */
@Composable
private fun ChipRow(options: List<String>, selected: String, onSelect: (String) -> Unit) {
    // Horizontal scrolling keeps every chip reachable when the options are wider than the screen.
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { EduChip(it, it == selected, { onSelect(it) }) }
    }
}

/**
 * Writes each keystroke straight into the caller's MutableState, so the caller owns the text and
 * reads it when it saves.
 */
@Composable
private fun Field(value: MutableState<String>, label: String, number: Boolean = false) {
    // number only switches the keyboard to decimal. The value stays free text, and callers parse
    // it themselves, as the decision dialog does with toFloatOrNull.
    OutlinedTextField(
        value.value, { value.value = it }, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true,
        colors = eduTextFieldColors(),
        keyboardOptions = KeyboardOptions(keyboardType = if (number) KeyboardType.Decimal else KeyboardType.Text),
    )
}

/**
 * Shared incident line for the dashboard, incident list, sanction form and dossier. onClick is
 * passed through as given, so callers that omit it pass null.
 */
@Composable
private fun IncidentRow(i: DisciplineIncidentDto, onClick: (() -> Unit)? = null) {
    // The accent is red from gravity 3 upward and amber below, so gravity 2 gives amber. The pill
    // shows statut, or validation when statut is blank, and turns amber when validation is
    // "en_attente".
    EduListRow(
        title = i.nomEleve.ifBlank { i.matricule },
        subtitle = listOf(i.classe, i.typeInfraction, i.dateIncident).filter { it.isNotBlank() }.joinToString(" · "),
        initials = i.nomEleve.take(2),
        accent = if (i.niveauGravite >= 3) EduColors.red else EduColors.amber,
        trailing = { EduStatusPill(i.statut.ifBlank { i.validation }, if (i.validation == "en_attente") EduColors.amber else EduColors.primary) },
        onClick = onClick,
    )
}

/** Accueil discipline : chiffres du jour et accès aux écrans. */
@Composable
fun DisciplineHubScreen(onBack: () -> Unit, onOpen: (String) -> Unit) {
    // Hub entries open by display title: onOpen receives the same string that is shown in the row.
    EduScreenScaffold(title = "Discipline", onBack = onBack) {
        // Unit key: the overview loads once each time the hub is shown and is not refreshed while
        // it stays open.
        DisciplineLoad(Unit, load = { it.disciplineOverview() }) { ov ->
            Text("Présence du jour : ${ov.counts.tauxPresenceJour.toInt()} % · ${ov.counts.absentsNjJour} absent(s)", color = EduColors.textSecondary, fontSize = 14.sp)
            // The pending-validation text appears only for users who can validate, and only when
            // at least one incident is waiting.
            if (ov.permissions.canValidate && ov.counts.incidentsEnAttente > 0) HubPendingText(ov)
            // Badge counts keyed by display title. They are used only by the fallback below, when
            // no module from the answer maps to a known screen.
            val counts = mapOf(
                "Incidents" to ov.counts.incidentsOuverts, "Sanctions" to ov.counts.sanctionsEnCours,
                "Justifications" to ov.counts.justificationsEnAttente, "Délibérations" to ov.counts.deliberationsPlanifiees,
                "Dashboard discipline" to ov.counts.elevesEnAlerte,
            )
            // Each module key is translated through LEGACY_DISCIPLINE_SCREENS, and keys missing
            // from that map are dropped. If nothing remains, every known screen is listed instead,
            // with its badge looked up by title and 0 when the title has no count.
            val entries = ov.modules.mapNotNull { m -> LEGACY_DISCIPLINE_SCREENS[m.key]?.let { it to m.badge } }
                .ifEmpty { LEGACY_DISCIPLINE_SCREENS.values.map { it to (counts[it] ?: 0) } }
            // A badge of 0 or less gets no pill. For example, 3 pending justifications show a rose
            // "3".
            entries.forEach { (title, badge) ->
                EduListRow(
                    title = title, icon = Icons.Outlined.Gavel, accent = EduColors.tileDiscipline,
                    trailing = if (badge > 0) ({ EduStatusPill(badge.toString(), EduColors.rose) }) else null,
                    onClick = { onOpen(title) },
                )
            }
        }
    }
}

@Composable
fun DisciplineDashboardScreen(onBack: () -> Unit) {
    // The answer loads once per visit (Unit key), and nothing here reloads it.
    EduScreenScaffold(title = "Dashboard discipline", onBack = onBack) {
        DisciplineLoad(Unit, load = { it.disciplineDashboard() }) { d ->
            val topClasses = remember(d) { mutableStateOf(d.topClasses) }
            val alertes = remember(d) { mutableStateOf(d.alertes) }
            // The isNotEmpty check comes before maxOf, which would throw on an empty list.
            if (d.topClasses.isNotEmpty()) {
                EduSectionTitle("Classes les plus concernées")
                // The bar scale is the largest fault count, raised to at least 1. Classes that all
                // have 0 faults therefore use a scale of 1 rather than 0.
                DashboardTopClassesBars(topClasses, d.topClasses.maxOf { it.nbFautes }.coerceAtLeast(1))
            }
            if (d.alertes.isNotEmpty()) {
                EduSectionTitle("Élèves en alerte", d.alertes.size.toString())
                AlertsPanel(alertes)
            }
            EduSectionTitle("Incidents récents")
            // The empty state covers a list with no entries, and the following loop then draws
            // nothing.
            if (d.incidentsRecents.isEmpty()) EduEmptyState("Aucun incident récent")
            d.incidentsRecents.forEach { IncidentRow(it) }
        }
    }
}

@Composable
fun DisciplineIncidentsScreen(onBack: () -> Unit) {
    // An empty periode means every period. It is sent as is to disciplineIncidents and also marks
    // the "Toutes" chip as selected.
    var periode by remember { mutableStateOf("") }
    // Incremented after a declaration so the list key changes and the incidents reload.
    var refresh by remember { mutableIntStateOf(0) }
    var declaring by remember { mutableStateOf(false) }
    // While declaring, the creation form replaces the whole screen. The list and its loaded state
    // leave the composition, so coming back loads again.
    if (declaring) {
        DisciplineIncidentCreateScreen(onBack = { declaring = false }, onCreated = { declaring = false; refresh++ })
        return
    }
    EduScreenScaffold(title = "Incidents", onBack = onBack) {
        // Reloads whenever the chosen period changes or refresh is bumped.
        DisciplineLoad(periode, refresh, load = { it.disciplineIncidents(periode) }) { r ->
            val resp = remember(r) { mutableStateOf<DisciplineIncidentsResponse>(r) }
            if (r.canValidate && r.nbEnAttente > 0) IncidentsPendingText(resp)
            if (r.canDeclare) EduPrimaryButton("Déclarer un incident", { declaring = true })
            if (r.periodes.isNotEmpty()) {
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // "Toutes" sets periode back to "", which the incident request then receives.
                    EduChip("Toutes", periode == "", { periode = "" })
                    // Chips show each period's name but store its code, which is the value the
                    // request receives.
                    r.periodes.forEach { p -> EduChip(p.nom, periode == p.code, { periode = p.code }) }
                }
            }
            // The empty state describes the selected period, or all periods when periode is "".
            if (r.incidents.isEmpty()) EduEmptyState("Aucun incident", "Aucun incident pour cette période.")
            r.incidents.forEach { IncidentRow(it) }
        }
    }
}

@Composable
fun DisciplineSanctionsScreen(onBack: () -> Unit) {
    // refresh is bumped after a sanction is saved, which changes the load key and re-fetches the
    // list.
    var refresh by remember { mutableIntStateOf(0) }
    var creating by remember { mutableStateOf(false) }
    // While creating, the form takes over the whole screen, and onCreated brings the list back
    // with a fresh load.
    if (creating) {
        SanctionCreateScreen(onBack = { creating = false }, onCreated = { creating = false; refresh++ })
        return
    }
    EduScreenScaffold(title = "Sanctions", onBack = onBack) {
        // Keyed only on refresh, so the list reloads after a creation and not otherwise.
        DisciplineLoad(refresh, load = { it.disciplineSanctions() }) { r ->
            Text("${r.pending} en attente · ${r.executed} exécutée(s)", color = EduColors.textSecondary, fontSize = 14.sp)
            // Only users allowed to decide see the button that opens the form.
            if (r.canDecide) EduPrimaryButton("Nouvelle sanction", { creating = true })
            if (r.sanctions.isEmpty()) EduEmptyState("Aucune sanction")
            r.sanctions.forEach { s ->
                EduListRow(
                    title = s.nomEleve.ifBlank { s.matricule },
                    subtitle = listOf(s.classeEleve, s.typeSanction, s.dateDecision).filter { it.isNotBlank() }.joinToString(" · "),
                    initials = s.nomEleve.take(2),
                    trailing = { SanctionRowStatus(s) },
                )
            }
        }
    }
}

/** Sanction pour un incident choisi : type parmi ceux de la catégorie, motif. */
@Composable
private fun SanctionCreateScreen(onBack: () -> Unit, onCreated: () -> Unit) {
    // Form state lives here, above DisciplineLoad, so a reload does not clear what the user has
    // already entered.
    val client = rememberClient()
    val scope = rememberCoroutineScope()
    // The incident the sanction will be attached to. It stays null until a row is tapped.
    var selected by remember { mutableStateOf<DisciplineIncidentDto?>(null) }
    val typeSanction = remember { mutableStateOf("") }
    val categorie = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    EduScreenScaffold(title = "Nouvelle sanction", onBack = onBack) {
        // Loads the sanction types and the incidents of all periods ("") together. A failure of
        // either request becomes the single failure shown by the banner, because getOrThrow throws
        // inside mapCatching.
        DisciplineLoad(Unit, load = { api -> api.disciplineSanctions().mapCatching { it to api.disciplineIncidents("").getOrThrow() } }) { (sanctions, incidents) ->
            EduSectionTitle("Incident")
            // sel is the value read during this composition. Both the button's enabled flag and
            // its click handler use this same snapshot.
            val sel = selected
            // With nothing chosen, every incident is listed and a tap selects it. Once one is
            // chosen, only that row remains, and tapping it again clears the choice.
            if (sel == null) incidents.incidents.forEach { IncidentRow(it) { selected = it } }
            else IncidentRow(sel) { selected = null }
            EduSectionTitle("Catégorie")
            // Categories are the keys of typesSanctions. Choosing one also clears typeSanction, so
            // a type from the previous category cannot be submitted.
            ChipRow(sanctions.typesSanctions.keys.toList(), categorie.value) { categorie.value = it; typeSanction.value = "" }
            // Type chips appear only after the chosen category matches a key. Before any choice,
            // categorie is "".
            sanctions.typesSanctions[categorie.value]?.let { types ->
                EduSectionTitle("Sanction")
                ChipRow(types, typeSanction.value) { typeSanction.value = it }
            }
            Field(note, "Motif")
            error.value?.let { SanctionCreateTextContent(it) }
            // Saving needs a selected incident and a non-blank type. Because type chips appear
            // only after a category is chosen, a category is set whenever the button is enabled.
            EduPrimaryButton(
                "Enregistrer", enabled = sel != null && typeSanction.value.isNotBlank(), loading = saving.value,
                onClick = {
                    saving.value = true
                    error.value = null
                    scope.launch { sanctionCreate(client, sel!!, today(), typeSanction, categorie, note, onCreated, error, saving) }
                },
            )
        }
    }
}

@Composable
fun DisciplineJustificationsScreen(onBack: () -> Unit) {
    EduScreenScaffold(title = "Justifications", onBack = onBack) {
        // Read-only list, loaded once per visit with no refresh key.
        DisciplineLoad(Unit, load = { it.disciplineJustifications() }) { r ->
            Text("${r.pending} en attente sur ${r.total}", color = EduColors.textSecondary, fontSize = 14.sp)
            if (r.justifications.isEmpty()) EduEmptyState("Aucune justification")
            // Each row's accent follows its statut through justifColor, and its pill comes from
            // JustificationStatusPill.
            r.justifications.forEach { j ->
                EduListRow(
                    title = j.nomEleve.ifBlank { j.matricule },
                    subtitle = listOf(j.classe, j.dateAbsence, j.motif).filter { it.isNotBlank() }.joinToString(" · "),
                    initials = j.nomEleve.take(2),
                    accent = justifColor(j.statut),
                    trailing = { JustificationStatusPill(j) },
                )
            }
        }
    }
}

@Composable
fun DisciplineDeliberationsScreen(onBack: () -> Unit) {
    // refresh is bumped after a creation or after returning from a detail, so the list re-fetches.
    var refresh by remember { mutableIntStateOf(0) }
    var creating by remember { mutableStateOf(false) }
    // A non-null openId shows that délibération's detail in place of the list.
    var openId by remember { mutableStateOf<Int?>(null) }
    // Back from the detail clears openId and bumps refresh, so changes made in the detail show in
    // the list. The return skips drawing the list.
    openId?.let { id -> DeliberationDetailScreen(id, onBack = { openId = null; refresh++ }); return }
    EduScreenScaffold(title = "Délibérations", onBack = onBack) {
        // Keyed on refresh, so both creating a délibération and leaving a detail trigger a reload.
        DisciplineLoad(refresh, load = { it.disciplineDeliberations() }) { r ->
            if (creating) {
                DeliberationCreateCard(r.classes, r.periodes, onCreated = { creating = false; refresh++ })
                EduSecondaryButton("Annuler", { creating = false })
            } else if (r.canDecide) EduPrimaryButton("Nouvelle délibération", { creating = true })
            if (r.deliberations.isEmpty()) EduEmptyState("Aucune délibération")
            // The decision count is always part of the subtitle, even when it is 0, because its
            // text is never blank.
            r.deliberations.forEach { d ->
                EduListRow(
                    title = d.titre.ifBlank { d.reference },
                    subtitle = listOf(d.classe, d.periode, d.dateSeance, "${d.nbDecisions} décision(s)").filter { it.isNotBlank() }.joinToString(" · "),
                    icon = Icons.Outlined.Gavel,
                    trailing = { EduStatusPill(d.statut) },
                    onClick = { openId = d.id },
                )
            }
        }
    }
}

@Composable
private fun DeliberationCreateCard(classes: List<String>, periodes: List<String>, onCreated: () -> Unit) {
    // Form state is kept per card. The card leaves the composition when creation ends, so
    // reopening it starts from empty fields.
    val client = rememberClient()
    val scope = rememberCoroutineScope()
    val titre = remember { mutableStateOf("") }
    // Defaults to the first period, or "" when the list is empty. remember has no key, so later
    // changes to the list do not move this default.
    val periode = remember { mutableStateOf(periodes.firstOrNull().orEmpty()) }
    val classe = remember { mutableStateOf(classes.firstOrNull().orEmpty()) }
    // An empty string means no error. Submitting resets it to "" before the request starts.
    val error = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    EduCard {
        Field(titre, "Titre de la séance")
        ChipRow(periodes, periode.value) { periode.value = it }
        ChipRow(classes, classe.value) { classe.value = it }
        // The error text appears only when deliberationCreateSubmit has put a non-blank message
        // into error.
        if (error.value.isNotBlank()) DeliberationCreateErrorText(error.value)
        // Only the title is required. Period and class may still be "" when their lists came back
        // empty.
        EduPrimaryButton(
            "Créer", enabled = titre.value.isNotBlank(), loading = saving.value,
            onClick = {
                saving.value = true
                error.value = ""
                scope.launch { deliberationCreateSubmit(client, today(), titre, periode, classe, onCreated, error, saving) }
            },
        )
    }
}

/** Séance : décisions par élève, génération, publication, clôture, et correction d'une décision. */
@Composable
private fun DeliberationDetailScreen(id: Int, onBack: () -> Unit) {
    // Actions here report through message rather than reloading directly.
    val client = rememberClient()
    val scope = rememberCoroutineScope()
    // message is also the load key, so the detail reloads whenever an action writes a different
    // text. Writing the same text twice in a row does not change the key and does not reload.
    val message = remember { mutableStateOf("") }
    // The decision being corrected. A non-null value opens the dialog below.
    var editing by remember { mutableStateOf<DisciplineDecisionDto?>(null) }
    EduScreenScaffold(title = "Délibération", onBack = onBack) {
        DisciplineLoad(message.value, load = { it.disciplineDeliberationDetail(id) }) { r ->
            Text(r.deliberation.titre, color = EduColors.textPrimary, fontSize = 17.sp)
            // The green banner shows the last action's message while it is non-blank.
            if (message.value.isNotBlank()) EduBanner(text = message.value, color = EduColors.green)
            // Generate, publish and finish are offered only when canDecide is true. Each launches
            // its helper, which writes the outcome into message.
            if (r.canDecide) {
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    EduChip("Générer", false, { scope.launch { deliberationGenerateDecisions(client, id, message) } })
                    EduChip("Publier", false, { scope.launch { deliberationPublish(client, id, message) } })
                    EduChip("Terminer", false, { scope.launch { deliberationTerminate(client, id, message) } })
                }
            }
            // An empty decision list points the user to the Generate chip.
            if (r.decisions.isEmpty()) EduEmptyState("Aucune décision", "Générez les décisions de la séance.")
            // The pill shows the mention, or the score cut to an integer when the mention is
            // blank, so 14.7 shows "14". Rows become editable only for users who can decide.
            r.decisions.forEach { dec ->
                EduListRow(
                    title = dec.nomEleve.ifBlank { dec.matricule },
                    subtitle = "${dec.nbIncidents} incident(s) · ${dec.nbAbsencesNj} abs · ${dec.nbRetards} ret · ${dec.decision}",
                    initials = dec.nomEleve.take(2),
                    trailing = { EduStatusPill(dec.mentionDisciplinaire.ifBlank { dec.scoreConduite.toInt().toString() }) },
                    onClick = if (r.canDecide) ({ editing = dec }) else null,
                )
            }
        }
    }
    // The dialog is composed after the scaffold, outside the loaded content, so it stays open
    // across reloads triggered by message.
    editing?.let { dec ->
        val score = remember(dec) { mutableStateOf(dec.scoreConduite.toString()) }
        val mention = remember(dec) { mutableStateOf(dec.mentionDisciplinaire) }
        val obs = remember(dec) { mutableStateOf(dec.observations) }
        AlertDialog(
            onDismissRequest = { editing = null },
            title = { Text(dec.nomEleve) },
            text = {
                androidx.compose.foundation.layout.Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The score is edited as text and parsed only when saved.
                    Field(score, "Score de conduite", number = true)
                    Field(mention, "Mention")
                    Field(obs, "Observations")
                }
            },
            confirmButton = {
                TextButton({
                    // editing is cleared first so the dialog closes at once. Non-numeric score
                    // text reaches deliberationDetailUpdate as null through toFloatOrNull.
                    editing = null
                    scope.launch { deliberationDetailUpdate(client, dec, score.value.toFloatOrNull(), mention.value, obs.value, message) }
                }) { Text("Enregistrer") }
            },
            dismissButton = { TextButton({ editing = null }) { Text("Annuler") } },
        )
    }
}

@Composable
fun DisciplineStatsScreen(onBack: () -> Unit) {
    EduScreenScaffold(title = "Statistiques discipline", onBack = onBack) {
        // Loaded once per visit. Each section below appears only when its series has data, so an
        // answer where every series is empty leaves the screen blank.
        DisciplineLoad(Unit, load = { it.disciplineStats() }) { r ->
            val s = r.stats
            if (s.evolutionHebdo.isNotEmpty()) { EduSectionTitle("Présences par semaine"); WeeklyBarsContent(s) }
            if (s.repartitionStatuts.isNotEmpty()) { EduSectionTitle("Répartition des statuts"); StatusBarsContent(s) }
            if (s.topAbsents.isNotEmpty()) { EduSectionTitle("Élèves les plus absents"); TopAbsentsContent(s) }
            if (s.incidentsParMois.isNotEmpty()) { EduSectionTitle("Incidents par mois"); MonthlyBarsContent(s) }
            if (s.presencesParClasse.isNotEmpty()) { EduSectionTitle("Présence par classe"); ClassPresenceContent(s) }
        }
    }
}

@Composable
fun DisciplineConfigScreen(onBack: () -> Unit) {
    // Client and scope live above DisciplineLoad, so a save can run without going through the
    // load.
    val client = rememberClient()
    val scope = rememberCoroutineScope()
    val message = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    EduScreenScaffold(title = "Configuration discipline", onBack = onBack) {
        DisciplineLoad(Unit, load = { it.disciplineConfig() }) { r ->
            val values = r.config
            // Fields start from the server's config, or from "5", "72" and "20" when config is
            // null. remember(r) resets them whenever a new answer arrives.
            val tolerance = remember(r) { mutableStateOf(values?.toleranceRetardMinutes ?: "5") }
            val delai = remember(r) { mutableStateOf(values?.delaiJustificationHeures ?: "72") }
            val scoreMax = remember(r) { mutableStateOf(values?.scoreConduiteMax ?: "20") }
            Field(tolerance, "Tolérance de retard (minutes)", number = true)
            Field(delai, "Délai de justification (heures)", number = true)
            Field(scoreMax, "Score de conduite maximal", number = true)
            // message carries the save result, which saveDisciplineConfig writes.
            if (message.value.isNotBlank()) EduBanner(text = message.value)
            // Users without edit rights can still type in the fields, but they get no save button.
            if (r.canEdit) {
                // saving is set before launch so the button shows its loading state at once.
                // saveDisciplineConfig receives the same states to reset it and report the result.
                EduPrimaryButton("Enregistrer", loading = saving.value, onClick = {
                    saving.value = true
                    scope.launch { saveDisciplineConfig(client, tolerance, delai, scoreMax, message, saving) }
                })
            }
        }
    }
}

/** Bilan de présence et de conduite d'une classe. */
@Composable
fun DisciplineHistoryScreen(onBack: () -> Unit) {
    // Empty until a class chip is tapped. The empty string then selects no chip and suppresses the
    // report load.
    var classe by remember { mutableStateOf("") }
    EduScreenScaffold(title = "Historique présences", onBack = onBack) {
        // The class list loads once per visit (Unit key). Tapping a chip only changes classe.
        DisciplineLoad(Unit, load = { it.disciplineClasses() }) { c ->
            ChipRow(c.classes, classe) { classe = it }
        }
        // The report uses a second DisciplineLoad with its own state, keyed on classe, so it
        // reloads for each class chosen.
        if (classe.isBlank()) EduEmptyState("Choisissez une classe")
        else DisciplineLoad(classe, load = { it.disciplineReportClass(classe) }) { r ->
            Text(
                "${r.summary.eleves} élève(s) · ${r.summary.presents} présence(s) · ${r.summary.absences} absence(s) · ${r.summary.incidents} incident(s)",
                color = EduColors.textSecondary, fontSize = 14.sp,
            )
            // One row per pupil, with counts and a score pill from ReportScorePill.
            r.eleves.forEach { s ->
                EduListRow(
                    title = s.nom.ifBlank { s.matricule },
                    subtitle = "${s.presents} présent(s) · ${s.absencesNj} abs. non justifiée(s) · ${s.nbIncidents} incident(s)",
                    initials = s.nom.take(2),
                    trailing = { ReportScorePill(s) },
                )
            }
        }
    }
}

@Composable
fun DisciplineConduiteScreen(onBack: () -> Unit) {
    // Both filters start empty, and the first request is sent with "" for each.
    var classe by remember { mutableStateOf("") }
    var periode by remember { mutableStateOf("") }
    EduScreenScaffold(title = "Conduites bulletins", onBack = onBack) {
        // Reloads whenever the class or period changes.
        DisciplineLoad(classe, periode, load = { it.disciplineConduite(classe, periode) }) { r ->
            ChipRow(r.classes, r.classe) { classe = it }
            ChipRow(r.periodes, r.periode) { periode = it }
            // The hint asks for a class and period because an empty result usually means no
            // selection yet.
            if (r.conduites.isEmpty()) EduEmptyState("Aucune conduite", "Choisissez une classe et une période.")
            // Each row's accent follows codeConduite through conduiteColor.
            r.conduites.forEach { c ->
                EduListRow(
                    title = c.nomEleve.ifBlank { c.matricule },
                    subtitle = "Score ${c.scoreConduite} · ${c.nbAbsencesNj} abs · ${c.nbRetards} ret · ${c.nbIncidents} incident(s)",
                    initials = c.nomEleve.take(2),
                    accent = conduiteColor(c.codeConduite),
                    trailing = { ConduiteStatusPill(c) },
                )
            }
        }
    }
}

/** Dossier disciplinaire d'un élève, par matricule. */
@Composable
fun DisciplineDossierScreen(onBack: () -> Unit) {
    // Text being typed. The dossier is not requested until the button copies it into matricule.
    var query by remember { mutableStateOf("") }
    // Load key. It changes only on button press, so typing alone never fires requests.
    var matricule by remember { mutableStateOf("") }
    EduScreenScaffold(title = "Dossier discipline", onBack = onBack) {
        EduSearchField(query, { query = it }, placeholder = "Matricule de l'élève")
        // Whitespace-only input keeps the button disabled, because isNotBlank is false for it. The
        // value is trimmed before use.
        EduPrimaryButton("Ouvrir le dossier", { matricule = query.trim() }, enabled = query.isNotBlank(), icon = Icons.Outlined.Search)
        // Nothing is requested while matricule is blank, and each new matricule triggers a load.
        if (matricule.isNotBlank()) DisciplineLoad(matricule, load = { it.disciplineDossier(matricule) }) { r ->
            val d = r.dossier
            // The identity header is skipped when the answer has no eleve. The name joins only the
            // parts that are not blank.
            d.eleve?.let { e ->
                EduListRow(
                    title = listOf(e.nom, e.postnom, e.prenom).filter { it.isNotBlank() }.joinToString(" "),
                    subtitle = "${e.classe} · ${r.matricule} · ${r.anneeScolaire}",
                    initials = e.nom.take(2),
                    trailing = { EduStatusPill(d.mention.ifBlank { d.scoreConduite.toInt().toString() }) },
                )
            }
            // Section counts are list sizes, so an empty list shows 0 and draws no rows.
            EduSectionTitle("Incidents", d.incidents.size.toString())
            d.incidents.forEach { IncidentRow(it) }
            EduSectionTitle("Sanctions", d.sanctions.size.toString())
            // Sanction rows here are not clickable and use SanctionRowStatus for their pill.
            d.sanctions.forEach { s ->
                EduListRow(title = s.typeSanction, subtitle = listOf(s.categorieSanction, s.dateDecision).joinToString(" · "), trailing = { SanctionRowStatus(s) })
            }
        }
    }
}
