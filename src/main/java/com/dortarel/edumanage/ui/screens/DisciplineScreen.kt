/*
 * Lists recorded discipline incidents with a summary header, a text search and severity chips, and
 * switches to a two-step form for reporting a new incident. DisciplineScreen owns the list,
 * filter, query and mode state, while IncidentForm collects a student, motif, severity and
 * description and returns them through its onSubmit callback. submit stores the incident through
 * DataRepository with today's date, calls SyncEngine.pushPending, reloads the list and returns to
 * list mode with a confirmation banner. GRAVITES, which maps codes 1 to 4 to labels, drives both
 * chip rows and graviteLabel, and graviteColor picks the tint for any code.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Gavel
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ReportProblem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.repository.DataRepository
import com.dortarel.edumanage.data.repository.Incident
import com.dortarel.edumanage.data.repository.Student
import com.dortarel.edumanage.data.sync.SyncEngine
import com.dortarel.edumanage.ui.components.*
import com.dortarel.edumanage.ui.theme.EduColors

import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

import org.koin.compose.getKoin

// Gravités (code → libellé).
private val GRAVITES: List<Pair<Int, String>> = listOf(
    1 to "Légère",
    2 to "Moyenne",
    3 to "Grave",
    4 to "Très grave",
)

// Libellés de motif courants pour une saisie rapide.
private val TYPES_COURANTS: List<String> = listOf(
    "Retard", "Absence injustifiée", "Bavardage", "Insolence",
    "Tenue non conforme", "Bagarre", "Triche",
)

/**
 * Écran de discipline : encart de synthèse, recherche, filtres par gravité et
 * liste des incidents, ainsi que le formulaire de signalement d'un incident.
 */
@Composable
fun DisciplineScreen(onBack: () -> Unit) {
    // getKoin runs on every composition, but the remember blocks below resolve DataRepository and
    // SyncEngine only once each time this screen enters composition.
    val koin = getKoin()
    val repository = remember { koin.get<DataRepository>() }
    val engine = remember { koin.get<SyncEngine>() }
    val scope = rememberCoroutineScope()
    // Builds a zero-padded year-month-day string, so month 3 and day 7 give "-03-07" after the
    // year. It is computed once and reused for both the form subtitle and every submitted
    // incident.
    val today = remember {
        with(Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date) {
            "$year-${monthNumber.toString().padStart(2, '0')}-${dayOfMonth.toString().padStart(2, '0')}"
        }
    }

    // A snapshot of the repository's incidents taken on entry; in this screen it is reassigned
    // only at the end of submit, so other changes to the repository do not appear until then.
    var incidents by remember { mutableStateOf(repository.incidents()) }
    // Codes 1 to 4 come from GRAVITES, so 0 works as a value outside that range that disables the
    // severity filter.
    var grav by remember { mutableStateOf(0) }     // 0 = toutes gravités
    var query by remember { mutableStateOf("") }
    // Switches the whole scaffold between list mode and form mode, including its title, subtitle,
    // back behaviour and add button.
    var creating by remember { mutableStateOf(false) }
    // A non-null value shows the confirmation banner; its onDismiss sets this back to null.
    var savedMsg by remember { mutableStateOf<String?>(null) }

    // Recomputed only when incidents, grav or query change. Severity is filtered first, then the
    // query is matched case-insensitively against type, matricule and classe. For example, query
    // "ret" keeps an incident typed "Retard", and a blank query keeps everything that passed the
    // severity filter.
    val visible = remember(incidents, grav, query) {
        incidents.filter { grav == 0 || it.gravite == grav }
            .filter {
                query.isBlank() || it.type.contains(query, true) ||
                    it.matricule.contains(query, true) || it.classe.contains(query, true)
            }
    }

    // The steps run in order: store the incident, push pending items, reload so the new incident
    // is in the list, then leave form mode and set the banner text. If an earlier step throws, the
    // later ones do not run and the screen stays in form mode. The coroutine belongs to this
    // composition's scope.
    fun submit(matricule: String, classe: String, type: String, gravite: Int, desc: String) {
        scope.launch {
            repository.enqueueIncident(matricule, classe, type, gravite, desc, today)
            engine.pushPending()
            incidents = repository.incidents()
            creating = false
            savedMsg = "Incident enregistré."
        }
    }

    // In form mode, back only returns to the list; onBack is called only from list mode.
    EduScreenScaffold(
        title = if (creating) "Signaler un incident" else "Discipline",
        onBack = { if (creating) creating = false else onBack() },
        subtitle = if (creating) "Le $today" else "${incidents.size} incident(s) enregistré(s)",
        actions = {
            if (!creating) {
                // Shown only in list mode; it opens the form by setting creating.
                IconButton(onClick = { creating = true }) {
                    Icon(Icons.Rounded.Add, contentDescription = "Signaler", tint = EduColors.onAccent)
                }
            }
        },
    ) {
        if (creating) {
            // The local submit matches the onSubmit signature, so a function reference is passed.
            // The form's own remembered state is dropped when creating becomes false and the form
            // leaves composition.
            IncidentForm(repository = repository, onSubmit = ::submit)
        } else {
            // ── Confirmation d'enregistrement
            EduAutoBanner(
                message = savedMsg,
                icon = Icons.Rounded.CheckCircle,
                onDismiss = { savedMsg = null },
            )

            // This checks the whole list. The later check on visible covers the case where
            // incidents exist but the filters exclude all of them.
            if (incidents.isEmpty()) {
                EduEmptyState(
                    "Aucun incident",
                    "Rien à signaler pour le moment. Utilisez le bouton + pour enregistrer un incident.",
                    Icons.Outlined.Gavel,
                )
            } else {
                FadeInUp {
                    // The summary is built from the full incident list, not the filtered one, so
                    // its counts do not change with search or severity.
                    DisciplineHero(incidents)
                }

                // Typing updates query, which recomputes visible through its remember keys.
                EduSearchField(query, { query = it }, placeholder = "Élève, matricule ou classe…")

                // Filtres par gravité.
                LazyRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // This "all" chip counts as selected whenever grav is 0, and tapping it clears
                    // the severity filter.
                    item {
                        val sel = grav == 0
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(50))
                                .background(if (sel) EduColors.teal else EduColors.glass)
                                .border(
                                    1.dp,
                                    if (sel) Color.Transparent else EduColors.glassBorder,
                                    RoundedCornerShape(50),
                                )
                                .clickable { grav = 0 }
                                .padding(horizontal = 14.dp, vertical = 6.dp),
                        ) {
                            Text(
                                "Toutes gravités",
                                color = if (sel) EduColors.onAccent else EduColors.textSecondary,
                                fontSize = 12.sp,
                                fontWeight = if (sel) FontWeight.Bold else FontWeight.SemiBold,
                            )
                        }
                    }
                    // One chip per GRAVITES entry. When a chip is selected, its background takes
                    // that code's graviteColor and its border becomes transparent.
                    items(GRAVITES) { g ->
                        val sel = grav == g.first
                        val c = graviteColor(g.first)
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(50))
                                .background(if (sel) c else EduColors.glass)
                                .border(
                                    1.dp,
                                    if (sel) Color.Transparent else EduColors.glassBorder,
                                    RoundedCornerShape(50),
                                )
                                .clickable { grav = g.first }
                                .padding(horizontal = 14.dp, vertical = 6.dp),
                        ) {
                            Text(
                                g.second,
                                color = if (sel) EduColors.onAccent else EduColors.textSecondary,
                                fontSize = 12.sp,
                                fontWeight = if (sel) FontWeight.Bold else FontWeight.SemiBold,
                            )
                        }
                    }
                }

                // Reached when incidents exist but the severity or the query leaves none visible.
                if (visible.isEmpty()) {
                    EduEmptyState(
                        "Aucun incident à ce niveau",
                        "Choisissez une autre gravité pour voir les signalements.",
                        Icons.Outlined.Gavel,
                    )
                } else {
                    // The trailing count reflects the filtered list, while the scaffold subtitle
                    // shows the total.
                    EduSectionTitle(
                        title = "Signalements",
                        trailing = "${visible.size}",
                    )
                    StaggeredColumn(visible, staggerMs = 40) { inc -> IncidentRow(inc) }
                }
                Spacer(Modifier.height(4.dp))
            }
        }
    }
}

/**
 * Encart de synthèse : nombre d'incidents, incidents graves et incidents suivis.
 */
@Composable
private fun DisciplineHero(incidents: List<Incident>) {
    // Counts codes of 3 and above, so "Grave" and "Très grave" are included, and so is any code
    // above 4.
    val graves = incidents.count { it.gravite >= 3 }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(Brush.linearGradient(listOf(EduColors.navyDeep, EduColors.rose)))
            .padding(18.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A circular badge with a translucent white-like fill behind the warning icon; it has no
        // content description because it is decorative.
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(EduColors.onAccent.copy(alpha = 0.18f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Rounded.ReportProblem,
                contentDescription = null,
                tint = EduColors.onAccent,
                modifier = Modifier.size(24.dp),
            )
        }
        // The weight makes this column take the free width, which pushes the severe count column
        // to the trailing edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                "${incidents.size}",
                color = EduColors.onAccent,
                fontSize = 26.sp,
                fontWeight = FontWeight.Black,
            )
            Text(
                "incidents enregistrés",
                color = EduColors.onAccent.copy(alpha = 0.78f),
                fontSize = 12.sp,
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            Text("$graves", color = EduColors.onAccent, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("graves", color = EduColors.onAccent.copy(alpha = 0.72f), fontSize = 11.sp)
            // take(30).size caps the figure at 30. With 45 incidents it shows "30 suivis", and
            // with 12 it shows 12.
            Text(
                "${incidents.take(30).size} suivis",
                color = EduColors.onAccent.copy(alpha = 0.6f),
                fontSize = 10.sp,
            )
        }
    }
}

/** Formulaire de signalement : choix de l'élève, motif, gravité et description. */
@Composable
private fun IncidentForm(
    repository: DataRepository,
    onSubmit: (matricule: String, classe: String, type: String, gravite: Int, description: String) -> Unit,
) {
    // The form keeps its state across the two steps. busy is only ever set to true here; after a
    // successful submit the form leaves composition and this state is discarded.
    var search by remember { mutableStateOf("") }
    var selected by remember { mutableStateOf<Student?>(null) }
    var type by remember { mutableStateOf("") }
    var gravite by remember { mutableStateOf(1) }
    var description by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }

    // The delegated var selected cannot be smart-cast, so it is copied into a local val. This lets
    // step 2, including the onClick lambda, use s as non-null.
    val s = selected
    if (s == null) {
        // ── Étape 1 : choisir l'élève concerné.
        EduSearchField(search, { search = it }, placeholder = "Nom ou matricule de l'élève")
        // The lookup reruns only when search changes, and the results are capped at 20 rows.
        val found = remember(search) { repository.searchStudents(search).take(20) }
        if (found.isEmpty()) {
            EduEmptyState("Aucun élève trouvé", "Synchronisez depuis l'accueil ou vérifiez l'orthographe.", Icons.Outlined.Gavel)
        } else {
            EduSectionTitle(title = "Élève concerné", trailing = "${found.size}")
            // Tapping a student sets selected, which moves the form to step 2. Initials are the
            // first letter of nom followed by the first letter of postnom.
            StaggeredColumn(found, staggerMs = 30, maxAnimated = 8) { st ->
                EduListRow(
                    name = st.fullName,
                    detail = "${st.matricule} · ${st.salle}",
                    initials = "${st.nom.take(1)}${st.postnom.take(1)}",
                    tint = EduColors.tileDiscipline,
                    onClick = { selected = st },
                )
            }
        }
    } else {
        // ── Étape 2 : décrire l'incident.
        EduListRow(
            name = s.fullName,
            detail = "${s.matricule} · ${s.salle}",
            initials = "${s.nom.take(1)}${s.postnom.take(1)}",
            tint = EduColors.tileDiscipline,
            trailing = {
                Text("Changer", color = EduColors.teal, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            },
            onClick = { selected = null },
        )

        // Going back to step 1 through "Changer" keeps type, gravite and description, because they
        // are remembered separately from selected.
        EduSectionTitle(title = "Motif")
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each chip copies its preset text into type. A chip is highlighted only while the
            // field holds exactly that text, so editing the field clears the highlight.
            items(TYPES_COURANTS) { t ->
                val sel = type == t
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(if (sel) EduColors.rose else EduColors.glass)
                        .border(1.dp, if (sel) Color.Transparent else EduColors.glassBorder, RoundedCornerShape(50))
                        .clickable { type = t }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                ) {
                    Text(
                        t,
                        color = if (sel) EduColors.onAccent else EduColors.textSecondary,
                        fontSize = 11.sp,
                        fontWeight = if (sel) FontWeight.Bold else FontWeight.Medium,
                    )
                }
            }
        }
        // Free-text entry for the motif. It shares the type state with the chips above, so either
        // one can set it.
        OutlinedTextField(
            value = type, onValueChange = { type = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Type d'incident") },
            shape = RoundedCornerShape(14.dp),
            colors = eduTextFieldColors(),
            singleLine = true,
        )

        EduSectionTitle(title = "Gravité")
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // gravite starts at 1, so "Légère" is preselected. The selected card gets a thicker
            // border and a tinted fill in its severity colour.
            items(GRAVITES) { g ->
                val sel = gravite == g.first
                val c = graviteColor(g.first)
                Column(
                    modifier = Modifier
                        .widthIn(min = 96.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(if (sel) c.copy(alpha = 0.16f) else EduColors.glass)
                        .border(if (sel) 1.5.dp else 1.dp, if (sel) c else EduColors.glassBorder, RoundedCornerShape(14.dp))
                        .clickable { gravite = g.first }
                        .padding(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        g.second,
                        color = c, fontSize = 11.sp,
                        fontWeight = if (sel) FontWeight.Bold else FontWeight.SemiBold,
                    )
                }
            }
        }

        // Multi-line and at least three lines tall; its text is trimmed before it is submitted.
        OutlinedTextField(
            value = description, onValueChange = { description = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Description (grief, circonstances…)") },
            shape = RoundedCornerShape(14.dp),
            colors = eduTextFieldColors(),
            singleLine = false, minLines = 3,
        )

        Spacer(Modifier.height(4.dp))
        // Enabled only when type and description are non-blank and no submit is in progress. The
        // click sets busy before calling onSubmit, which disables the button against a second tap,
        // and it sends the student's salle as the classe argument.
        EduPrimaryButton(
            text = if (busy) "Enregistrement…" else "Signaler l'incident",
            icon = Icons.Rounded.ReportProblem,
            enabled = type.isNotBlank() && description.isNotBlank() && !busy,
            busy = busy,
            onClick = {
                busy = true
                onSubmit(s.matricule, s.salle, type.trim(), gravite, description.trim())
            },
        )
    }
}

/** Ligne d'incident de la liste : motif, sévérité, date, description et statut. */
@Composable
private fun IncidentRow(incident: Incident) {
    // One tint, taken from the severity code, is shared by the card accent, the icon badge and the
    // status pill.
    val tint = graviteColor(incident.gravite)
    EduCard(contentPadding = PaddingValues(14.dp), accent = tint) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            EduIconBadge(Icons.Outlined.Gavel, tint = tint)
            Column(modifier = Modifier.weight(1f)) {
                // A blank type falls back to the generic "Incident" heading, cut to one line with
                // an ellipsis.
                Text(
                    incident.type.ifBlank { "Incident" },
                    color = EduColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // Blank parts are dropped before joining, so a blank classe gives "matricule ·
                // date" with no empty separator.
                Text(
                    listOf(incident.matricule, incident.classe, incident.date)
                        .filter { it.isNotBlank() }.joinToString(" · "),
                    color = EduColors.textMuted, fontSize = 11.sp,
                )
            }
            // For a code outside 1 to 4, graviteLabel shows "—" while graviteColor still picks a
            // tint.
            EduStatusPill(label = graviteLabel(incident.gravite), tint = tint)
        }
        // The description and the status lines appear only when those fields are non-blank.
        if (incident.description.isNotBlank()) {
            Text(
                incident.description,
                color = EduColors.textSecondary, fontSize = 13.sp,
            )
        }
        if (incident.statut.isNotBlank()) {
            Text(
                "Statut : ${incident.statut}",
                color = EduColors.textMuted, fontSize = 11.sp, fontWeight = FontWeight.Medium,
            )
        }
    }
}

/** Libellé de gravité d'après son code numérique. */
private fun graviteLabel(g: Int): String = GRAVITES.firstOrNull { it.first == g }?.second ?: "—"

/** Couleur de sévérité selon le code de gravité. */
private fun graviteColor(g: Int): Color = when {
    // Checked from the highest code down. Codes of 4 and above are red, 3 is rose and 2 is amber,
    // and anything else, including 1, 0 or a negative code, falls through to teal.
    g >= 4 -> EduColors.red
    g == 3 -> EduColors.rose
    g == 2 -> EduColors.amber
    else -> EduColors.teal
}
