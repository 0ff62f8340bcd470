/*
 * Shows a student's file, built from locally stored repository data and from API calls. Staff
 * users search the stored students and tap a result to open its detail view, while student and
 * parent roles go straight to a single file. The detail view reads payments, balances, notes,
 * attendance and incidents from the repository once per matricule. It also fetches academics,
 * finance, results-access and editable-profile data in one effect keyed on the matricule and a
 * refresh counter. Notes, payments, incidents and absences are merged into a single timeline
 * ordered by a date parsed from text. Saving the self-profile form bumps that counter, which
 * re-runs the fetches.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Book
import androidx.compose.material.icons.outlined.EventBusy
import androidx.compose.material.icons.outlined.Gavel
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.School
import androidx.compose.material.icons.outlined.WorkspacePremium
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.network.AcademicsStudentFull
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.userFacingMessage
import com.dortarel.edumanage.data.network.FinanceStudentResponse
import com.dortarel.edumanage.data.network.ProfileMeResponse
import com.dortarel.edumanage.data.network.ResultsConfigResponse
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.data.repository.AttendanceSummary
import com.dortarel.edumanage.data.repository.DataRepository
import com.dortarel.edumanage.data.repository.FeeBalance
import com.dortarel.edumanage.data.repository.Incident
import com.dortarel.edumanage.data.repository.Payment
import com.dortarel.edumanage.data.repository.Student
import com.dortarel.edumanage.data.repository.StudentNote
import com.dortarel.edumanage.ui.components.EduCard
import com.dortarel.edumanage.ui.components.EduEmptyState
import com.dortarel.edumanage.ui.components.EduIconBadge
import com.dortarel.edumanage.ui.components.EduListRow
import com.dortarel.edumanage.ui.components.EduPersonAvatar
import com.dortarel.edumanage.ui.components.EduPrimaryButton
import com.dortarel.edumanage.ui.components.EduScreenScaffold
import com.dortarel.edumanage.ui.components.EduSearchField
import com.dortarel.edumanage.ui.components.EduSectionTitle
import com.dortarel.edumanage.ui.components.EduStatusPill
import com.dortarel.edumanage.ui.components.FadeInUp
import com.dortarel.edumanage.ui.components.StaggeredColumn
import com.dortarel.edumanage.ui.components.eduTextFieldColors
import com.dortarel.edumanage.ui.theme.EduColors
import org.koin.compose.getKoin
import org.koin.core.context.GlobalContext
import kotlinx.coroutines.launch

/** Libellés des champs profil (clé API → libellé français). */
private val PROFILE_FIELD_LABELS = mapOf(
    "adresseComplete" to "Adresse",
    "telephone_eleve" to "Téléphone élève",
    "telephone" to "Téléphone",
    "email_eleve" to "Email",
    "religion" to "Religion",
    "groupe_sanguin" to "Groupe sanguin",
    "nationalite" to "Nationalité",
    "lieunaiss" to "Lieu de naissance",
    "photo" to "Photo (URL)",
    "email" to "Email",
    "adresse" to "Adresse",
)

/**
 * Dossier élève : recherche, identité, notes, finances et paiements.
 */
@Composable
fun StudentFileScreen(
    onBack: () -> Unit,
    matricule: String? = null,
) {
    // Chooses which file to open: an explicit matricule is tried first, and if it is absent or not
    // found, student and parent roles fall back to the chosen child's matricule (when non-blank)
    // and then to the account's own matricule. Staff with no explicit match start on the search
    // list, with nothing selected.
    val koin = getKoin()
    val repository = remember { koin.get<DataRepository>() }
    val preferences = remember { koin.get<AppPreferences>() }
    val isSelfOrParent = preferences.userRole in setOf("student", "parent")
    var query by remember { mutableStateOf("") }
    var selected by remember {
        mutableStateOf(
            matricule?.let(repository::findStudent)
                ?: if (isSelfOrParent) {
                    // Élève ou parent : dossier de l'enfant choisi, sinon celui du compte connecté.
                    (preferences.selectedChildMatricule?.takeIf { it.isNotBlank() }
                        ?: preferences.matricule)?.let(repository::findStudent)
                } else {
                    null
                },
        )
    }
    // Recomputed when the query or selection changes. The list stays empty whenever a student is
    // open or the role is student or parent, since those roles never see the search list.
    val results = remember(query, selected) {
        if (selected != null || isSelfOrParent) emptyList() else repository.searchStudents(query)
    }
    // Computed only once per composition entry, so the count shown in the subtitle does not follow
    // a later sync until the screen is re-entered.
    val total = remember { repository.studentCount() }

    val title = if (selected != null) "Dossier" else "Dossier élève"
    val subtitle = selected?.let { "${it.matricule} · ${it.salle}" }
        ?: if (isSelfOrParent) null else "$total élève(s) disponibles"
    // For staff, back closes an open file and returns to the search list. For student and parent
    // roles it always leaves the screen, because their file is the only view.
    EduScreenScaffold(
        title = title,
        onBack = remember(isSelfOrParent, onBack) { { if (selected != null && !isSelfOrParent) selected = null else onBack() } },
        subtitle = subtitle,
    ) {
        val current = selected
        // A student or parent whose file could not be found in the repository gets a prompt to
        // sync instead of a search field.
        if (current == null && isSelfOrParent) {
            val selectedChildName = preferences.selectedChildMatricule ?: preferences.matricule ?: "l'élève"
            EduEmptyState(
                title = "Dossier non disponible",
                message = "Synchronisez depuis l'accueil pour charger le dossier de $selectedChildName.",
                icon = Icons.Outlined.School,
            )
        } else if (current == null) {
            EduSearchField(
                value = query,
                onValueChange = { query = it },
                placeholder = "Nom ou matricule",
            )
            // The order of checks matters: an empty store is reported before an empty result, so a
            // user with nothing synced is not told merely that the query matched nothing.
            when {
                total == 0L -> EduEmptyState(
                    title = "Aucun élève synchronisé",
                    message = "Lancez une synchronisation depuis l'accueil pour charger les élèves.",
                    icon = Icons.Outlined.School,
                )
                results.isEmpty() -> EduEmptyState(
                    title = "Aucun résultat",
                    message = "Aucun élève ne correspond à « $query ».",
                    icon = Icons.Outlined.School,
                )
                else -> {
                    EduSectionTitle(
                        title = "Résultats",
                        trailing = results.size.toString(),
                    )
                    // Only the first 8 rows animate, each 35 ms after the previous one.
                    StaggeredColumn(items = results, delayMillis = 35, maxAnimated = 8) { student ->
                        StudentResultRow(student) { selected = it }
                    }
                }
            }
        } else {
            StudentDetail(current, repository)
        }
    }
}

@Composable
private fun StudentDetail(student: Student, repository: DataRepository) {
    // Each piece of state below is keyed on the matricule, so opening another student discards the
    // previous student's API data.
    val api = remember { GlobalContext.get().get<EduApiClient>() }
    val preferences = remember { GlobalContext.get().get<AppPreferences>() }
    val isSelfOrParent = preferences.userRole in setOf("student", "parent")
    var syncedFull by remember(student.matricule) {
        mutableStateOf<com.dortarel.edumanage.data.network.AcademicsStudentFull?>(null)
    }
    var resultsConfig by remember(student.matricule) { mutableStateOf<ResultsConfigResponse?>(null) }
    var financeConfig by remember(student.matricule) { mutableStateOf<FinanceStudentResponse?>(null) }
    var profileRefreshKey by remember(student.matricule) { mutableStateOf(0) }
    /** Modèle profil éditable par l'élève (API), affiché + formulaire. */
    var selfProfile by remember(student.matricule) {
        mutableStateOf<com.dortarel.edumanage.data.network.ProfileMeResponse?>(null)
    }
    // Runs again when the matricule changes or when profileRefreshKey is incremented after a save.
    // The calls run one after another, and a failed call becomes null through getOrNull. Staff
    // never fetch the results config or the profile, so for them both stay null. Parents send the
    // viewed student's matricule to profileMe, while students send an empty string.
    LaunchedEffect(student.matricule, profileRefreshKey) {
        syncedFull = api.academicsStudent(student.matricule).getOrNull()?.student
        financeConfig = api.financeStudent(student.matricule).getOrNull()
        if (isSelfOrParent) {
            resultsConfig = api.resultsConfig(student.matricule).getOrNull()
            val studentMatricule = if (preferences.userRole == "parent") student.matricule else ""
            selfProfile = api.profileMe(studentMatricule).getOrNull()
        }
    }
    // Staff always see the bulletin. Students and parents also see it while the config is null
    // (not yet loaded or failed), or when either "bulletins" or "evaluations" is allowed. For
    // example, bulletins denied and evaluations allowed still shows the grades.
    val canSeeBulletin = !isSelfOrParent || resultsConfig == null ||
        resultsConfig?.access?.get("bulletins")?.allowed == true ||
        resultsConfig?.access?.get("evaluations")?.allowed == true
    // The bulletins message wins over the evaluations message, and a fixed French text is used
    // when neither is provided.
    val resultsBlockedMessage = resultsConfig?.access?.get("bulletins")?.message
        ?: resultsConfig?.access?.get("evaluations")?.message
        ?: "Les résultats ne sont pas encore disponibles. Contactez l'administration."
    // These repository reads happen once per matricule and are not refreshed by the API effect
    // above.
    val payments = remember(student.matricule) { repository.payments(student.matricule) }
    val balances = remember(student.matricule) { repository.feeBalances(student.matricule) }
    val notes = remember(student.matricule) { repository.notesForStudent(student.matricule) }
    val attendance = remember(student.matricule) { repository.attendanceForStudent(student.matricule) }
    val incidents = remember(student.matricule) { repository.incidentsForStudent(student.matricule) }
    // Absences enter the timeline only as the dates in dernieresAbsences, not as the full
    // attendance record.
    val timeline = remember(student.matricule, payments, notes, incidents, attendance) {
        buildStudentTimeline(notes, payments, incidents, attendance.dernieresAbsences)
    }
    // Plain mean of every note's cote, with no weighting. It is null when there are no notes, so
    // the banner shows a dash; for example, cotes 12 and 15 give 13.5.
    val average = notes.map { it.cote }.takeIf { it.isNotEmpty() }?.average()

    FadeInUp {
        IdentityBanner(student, average, attendance.taux)
    }
    FadeInUp(25) {
        ProfileSnapshot(student)
    }

    val profileMe = selfProfile
    // The edit form needs all of the following: a student or parent role, a loaded profile,
    // canEdit, and at least one editable key. A profile that is explicitly not editable shows only
    // an "Administration" section title, and a missing profile shows nothing here.
    if (isSelfOrParent && profileMe != null && profileMe.canEdit && profileMe.editable.isNotEmpty()) {
        FadeInUp(28) {
            SelfProfileEditCard(
                api = api,
                matricule = if (preferences.userRole == "parent") student.matricule else "",
                editable = profileMe.editable,
                profile = profileMe.profile,
                onSaved = { profileRefreshKey++ },
            )
        }
    } else if (isSelfOrParent && profileMe?.canEdit == false) {
        FadeInUp(28) {
            EduSectionTitle(title = "Informations", trailing = "Administration")
        }
    }

    // The academics section appears only after academicsStudent returns a student.
    syncedFull?.let { detail ->
        FadeInUp(30) {
            EduSectionTitle(title = "Académie et statut", icon = Icons.Outlined.Gavel)
        }
        FadeInUp(35) {
            EduCard {
                StudentAcademicsCard(detail)
            }
        }
    }

    if (timeline.isNotEmpty()) {
        FadeInUp(40) {
            EduSectionTitle(
                title = "Timeline récente",
                trailing = timeline.size.toString(),
            )
        }
        FadeInUp(50) {
            // At most 12 entries are drawn, while the section title counts the whole timeline.
            StaggeredColumn(items = timeline.take(12), delayMillis = 30, maxAnimated = 12) {
                StudentTimelineRow(it)
            }
        }
    }

    FadeInUp(60) {
        EduSectionTitle(title = "Résumé financier", icon = Icons.Outlined.Payments)
    }
    FadeInUp(80) {
        EduCard {
            // financeConfig can still be null here, either while loading or after a failure, and
            // the card copes with that.
            FinanceCardContent(financeConfig, balances, payments)
        }
    }

    if (payments.isNotEmpty()) {
        FadeInUp(110) {
            EduSectionTitle(title = "Derniers paiements", trailing = payments.size.toString())
        }
        FadeInUp(130) {
            EduCard {
                PaymentsCardContent(payments)
            }
        }
    }

    FadeInUp(160) {
        EduSectionTitle(title = "Présence", icon = Icons.Outlined.EventBusy)
    }
    FadeInUp(180) {
        EduCard {
            AttendanceCardContent(attendance)
        }
    }

    FadeInUp(210) {
        EduSectionTitle(
            title = "Bulletin",
            trailing = if (notes.isNotEmpty() && canSeeBulletin) "${notes.size} note(s)" else null,
        )
    }
    FadeInUp(230) {
        EduCard {
            BulletinCardContent(
                canSeeBulletin = canSeeBulletin,
                notes = notes,
                resultsBlockedMessage = resultsBlockedMessage,
            )
        }
    }

    if (incidents.isNotEmpty()) {
        FadeInUp(260) {
            IncidentsRow(incidents)
        }
        FadeInUp(280) {
            // Only the 5 most recent incidents in repository order are listed, while the section
            // title counts them all.
            StaggeredColumn(items = incidents.take(5), delayMillis = 40) {
                IncidentTimelineRow(it)
            }
        }
    }

    Spacer(Modifier.height(8.dp))
}

/** Formulaire d'édition du profil élève. */
@Composable
private fun SelfProfileEditCard(
    api: EduApiClient,
    matricule: String,
    editable: List<String>,
    profile: Map<String, String>,
    onSaved: () -> Unit,
) {
    // Field values live in a state map that is filled from the profile only on the first
    // composition, guarded by filled. Later recompositions therefore keep the user's edits instead
    // of resetting them to the server values. A key missing from the profile starts as an empty
    // string.
    val scope = rememberCoroutineScope()
    val values = remember { mutableStateMapOf<String, String>() }
    var filled by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }

    if (!filled) {
        editable.forEach { key -> values[key] = profile[key].orEmpty() }
        filled = true
    }

    EduCard {
        EduSectionTitle(
            title = "Modifier mes informations",
        )
        Text(
            "Autorisé par l'administration.",
            color = EduColors.green,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
        )
        // One single-line field per editable key, in the server's order. A key without a French
        // label is shown with underscores turned into spaces, so some_key reads "some key".
        editable.forEach { key ->
            OutlinedTextField(
                value = values[key].orEmpty(),
                onValueChange = { values[key] = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp),
                label = {
                    Text(
                        PROFILE_FIELD_LABELS[key] ?: key.replace('_', ' '),
                        fontSize = 12.sp,
                    )
                },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = eduTextFieldColors(),
            )
        }
        // Holds the outcome of the last save, either a confirmation or the error's
        // userFacingMessage, until the next save replaces it.
        message?.let {
            Text(
                it,
                modifier = Modifier.padding(top = 6.dp),
                color = EduColors.primary,
                fontSize = 12.sp,
            )
        }
        Spacer(Modifier.height(8.dp))
        // saving is set before the coroutine starts, so the button is disabled at once and a
        // double tap cannot send two updates.
        EduPrimaryButton(
            text = if (saving) "Enregistrement…" else "Enregistrer mes infos",
            onClick = {
                saving = true
                scope.launch {
                    saveSelfProfile(
                        api = api,
                        values = values,
                        matricule = matricule,
                        onSaved = onSaved,
                        message = { message = it },
                        saving = { saving = it },
                    )
                }
            },
            enabled = !saving,
            loading = saving,
        )
    }
}

@Composable
private fun IdentityBanner(student: Student, average: Double?, attendance: Int) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(
                Brush.linearGradient(
                    colors = listOf(EduColors.navyDeep, EduColors.navy, EduColors.primary),
                ),
            )
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            EduPersonAvatar(
                name = student.fullName,
                photo = student.photo,
                size = 56.dp,
                fallbackTint = EduColors.indigo,
            )
            Column(
                modifier = Modifier.weight(1f),
            ) {
                Text(
                    student.fullName,
                    color = EduColors.onAccent,
                    fontWeight = FontWeight.Black,
                    fontSize = 18.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // Blank parts are dropped before joining, so a student with no salle shows just
                // the matricule and the year, with a single separator.
                Text(
                    listOf(student.matricule, student.salle, student.annee)
                        .filter { it.isNotBlank() }
                        .joinToString(" · "),
                    color = EduColors.onAccent.copy(alpha = 0.76f),
                    fontSize = 12.sp,
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(22.dp), verticalAlignment = Alignment.Top) {
            // Both figures fall back to a dash. Presence uses the dash for any rate of 0 or less,
            // so a true 0% also reads as a dash.
            BannerFigure("Moyenne", average?.let { "${it.format()}/20" } ?: "—")
            BannerFigure("Présence", if (attendance > 0) "$attendance%" else "—")
        }
    }
}

@Composable
private fun ProfileSnapshot(student: Student) {
    EduCard(contentPadding = PaddingValues(12.dp)) {
        EduSectionTitle(title = "Identité élève")
        // Each identity part appears only when its field is non-blank. The fallback sentence is
        // used only when all three are blank.
        val infoParts = listOfNotNull(
            student.sexe.takeIf { it.isNotBlank() }?.let { "Sexe: $it" },
            student.dateNaissance.takeIf { it.isNotBlank() }?.let { "Né(e): $it" },
            student.lieuNaissance.takeIf { it.isNotBlank() }?.let { "Lieu: $it" },
        )
        Text(
            text = infoParts.takeIf { it.isNotEmpty() }?.joinToString(" · ") ?: "Informations d'identité complémentaires indisponibles.",
            color = EduColors.textSecondary,
            fontSize = 12.sp,
        )
        val parentParts = listOfNotNull(
            student.parentNom.takeIf { it.isNotBlank() }?.let { "Parent/Tuteur: $it" },
            student.parentTelephone.takeIf { it.isNotBlank() }?.let { "Contact: $it" },
        )
        // Unlike the identity line, the parent line has no fallback and disappears entirely when
        // both fields are blank.
        parentParts.takeIf { it.isNotEmpty() }?.let {
            Text(
                it.joinToString(" · "),
                color = EduColors.textSecondary,
                fontSize = 12.sp,
            )
        }
        if (student.adresse.isNotBlank()) {
            Text("Adresse: ${student.adresse}", color = EduColors.textMuted, fontSize = 11.sp)
        }
    }
}

@Composable
private fun BannerFigure(label: String, value: String) {
    Column {
        Text(value, color = EduColors.onAccent, fontWeight = FontWeight.Bold, fontSize = 18.sp)
        Text(label, color = EduColors.onAccent.copy(alpha = 0.72f), fontSize = 11.sp)
    }
}

@Composable
private fun GradePill(value: Double) {
    // Grades are on a 20-point scale: 14 and above is green, from 10 up to just under 14 is amber,
    // and anything lower is red. The thresholds match gradeColor.
    val color = when {
        value >= 14 -> EduColors.green
        value >= 10 -> EduColors.amber
        else -> EduColors.red
    }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        // Scores of 16 and above also get a badge, so 15 shows a plain green pill while 16 shows
        // the pill with the badge.
        if (value >= 16.0) {
            EduIconBadge(
                imageVector = Icons.Outlined.WorkspacePremium,
                tint = EduColors.amber,
                size = 24.dp,
            )
        }
        EduStatusPill(
            text = "${value.format()}/20",
            color = color,
        )
    }
}

@Composable
private fun ProgressBar(progress: Float, color: Color) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(7.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(EduColors.surfaceSunken),
    ) {
        // The fill width is the progress fraction clamped to between 0 and 1, so a rate of 120
        // fills the bar and a negative rate leaves it empty.
        Box(
            modifier = Modifier
                .fillMaxWidth(progress.coerceIn(0f, 1f))
                .height(7.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(color),
        )
    }
}

private fun gradeColor(cote: Double): Color = when {
    cote >= 14 -> EduColors.green
    cote >= 10 -> EduColors.amber
    else -> EduColors.red
}

/**
 * Severity 4 and above is red, 3 is rose, and 2 is amber. Everything else, including 0, 1 and
 * negative values, is slate.
 */
private fun graviteColor(gravite: Int): Color = when {
    gravite >= 4 -> EduColors.red
    gravite == 3 -> EduColors.rose
    gravite == 2 -> EduColors.amber
    else -> EduColors.slate
}

/**
 * This rounds to the nearest hundredth, so a recorded 0.29 stays 0.29: 4.339 becomes 4.34.
 */
private fun Double.format(): String {
    // Arrondit à 2 décimales pour un affichage propre (4.3333 -> 4.33, 10.0 -> 10)
    val rounded = kotlin.math.round(this * 100) / 100.0
    // A non-integer result prints through Double.toString with no padding, so 4.3 stays "4.3"
    // rather than "4.30".
    return if (rounded % 1.0 == 0.0) rounded.toLong().toString() else rounded.toString()
}

/**
 * One row of the merged timeline. The date is kept as the raw text from its source, and kind is
 * the French label shown before the subtitle.
 */
private data class StudentTimelineItem(
    val title: String,
    val subtitle: String,
    val date: String,
    val icon: ImageVector,
    val color: Color,
    val kind: String,
)

/**
 * Maps each source into timeline rows and concatenates them in the order notes, payments,
 * incidents, absences. It then sorts by the numeric date key, newest first. The sort is stable, so
 * rows with equal keys, including every unparseable date, keep that source order.
 */
private fun buildStudentTimeline(
    notes: List<StudentNote>,
    payments: List<Payment>,
    incidents: List<Incident>,
    absences: List<String>,
): List<StudentTimelineItem> {
    val fromNotes = notes.map {
        StudentTimelineItem(
            title = it.cours.ifBlank { "Note" },
            subtitle = "Cote ${it.cote.format()} · ${it.periode}",
            date = it.date,
            icon = Icons.Outlined.Book,
            color = gradeColor(it.cote),
            kind = "Note",
        )
    }
    val fromPayments = payments.map {
        StudentTimelineItem(
            title = it.typeFrais.ifBlank { "Paiement" },
            subtitle = "${it.montant.format()} ${it.devise} · ${it.methode}",
            date = it.date,
            icon = Icons.Outlined.Payments,
            color = EduColors.green,
            kind = "Paiement",
        )
    }
    val fromIncidents = incidents.map {
        StudentTimelineItem(
            title = it.type.ifBlank { "Incident" },
            subtitle = it.description.ifBlank { "Discipline" },
            date = it.date,
            icon = Icons.Outlined.Gavel,
            color = graviteColor(it.gravite),
            kind = "Discipline",
        )
    }
    val fromAbsences = absences.map {
        StudentTimelineItem(
            title = "Absence enregistrée",
            subtitle = "Pointage de présence",
            date = it,
            icon = Icons.Outlined.EventBusy,
            color = EduColors.amber,
            kind = "Absence",
        )
    }
    return (fromNotes + fromPayments + fromIncidents + fromAbsences)
        .sortedByDescending { it.date.timelineOrder() }
}

/**
 * Turns a date string into a number whose order follows the calendar: the year is multiplied by
 * 10000, the month by 100, and the day is added. Day 31 of month 12 adds only 1231, which is less
 * than the 10000 that one more year adds, so the year always dominates.
 */
private fun String.timelineOrder(): Long {
    val raw = trim()
    // The year-first form is tried first and may appear anywhere in the string, so a date followed
    // by a time still matches.
    val iso = Regex("""(\d{4})[-/](\d{1,2})[-/](\d{1,2})""").find(raw)
    if (iso != null) {
        val (year, month, day) = iso.destructured
        return year.toLong() * 10_000 + month.toLong() * 100 + day.toLong()
    }
    // Next comes the day-first form with a four-digit year at the end. A string matching neither
    // form scores 0 and therefore sorts after every parsed date.
    val fr = Regex("""(\d{1,2})[-/](\d{1,2})[-/](\d{4})""").find(raw) ?: return 0L
    val (day, month, year) = fr.destructured
    return year.toLong() * 10_000 + month.toLong() * 100 + day.toLong()
}

@Composable
private fun StudentResultRow(student: Student, onClick: (Student) -> Unit) =
    EduListRow(student.fullName, "${student.matricule} · ${student.salle}", photo = student.photo, onClick = { onClick(student) })

@Composable
private fun StudentTimelineRow(item: StudentTimelineItem) =
    EduListRow(item.title, "${item.kind} · ${item.subtitle} · ${item.date}", icon = item.icon, accent = item.color)

@Composable
private fun FinanceCardContent(finance: FinanceStudentResponse?, balances: List<FeeBalance>, payments: List<Payment>) {
    // The invoiced, paid and remaining totals appear only once the finance call has succeeded.
    // Each repository balance then adds its own line per currency.
    finance?.let { Text("Facturé ${it.totalFacture.format()} · Payé ${it.totalPaye.format()} · Reste ${it.totalRestant.format()}", color = EduColors.textPrimary, fontSize = 13.sp) }
    balances.forEach { Text("${it.devise} : payé ${it.paye.format()} / ${it.attendu.format()} · reste ${it.reste.format()}", color = EduColors.textSecondary, fontSize = 12.sp) }
    // The empty message needs all three sources to be empty, so a student with payments but no
    // balances gets a blank card here.
    if (finance == null && balances.isEmpty() && payments.isEmpty()) Text("Aucune donnée financière.", color = EduColors.textMuted, fontSize = 12.sp)
}

@Composable
private fun PaymentsCardContent(payments: List<Payment>) = payments.forEach {
    Text("${it.typeFrais.ifBlank { "Paiement" }} · ${it.montant.format()} ${it.devise} · ${it.date}", color = EduColors.textPrimary, fontSize = 12.sp)
}

@Composable
private fun AttendanceCardContent(attendance: AttendanceSummary) {
    Text("${attendance.presents} présence(s) · ${attendance.absents} absence(s)", color = EduColors.textPrimary, fontSize = 13.sp)
    // taux is treated as a percentage, so 85 gives a bar 0.85 of the full width.
    ProgressBar(attendance.taux / 100f, EduColors.green)
}

@Composable
private fun BulletinCardContent(canSeeBulletin: Boolean, notes: List<StudentNote>, resultsBlockedMessage: String) {
    // The blocked message takes priority over the empty-notes text, so a blocked user is not told
    // that there are no notes.
    if (!canSeeBulletin) Text(resultsBlockedMessage, color = EduColors.textSecondary, fontSize = 12.sp)
    else if (notes.isEmpty()) Text("Aucune note.", color = EduColors.textMuted, fontSize = 12.sp)
    else notes.forEach {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${it.cours} · ${it.periode}", Modifier.weight(1f), color = EduColors.textPrimary, fontSize = 13.sp)
            GradePill(it.cote)
        }
    }
}

@Composable
private fun IncidentsRow(incidents: List<Incident>) =
    EduSectionTitle(title = "Discipline", trailing = incidents.size.toString(), icon = Icons.Outlined.Gavel)

@Composable
private fun IncidentTimelineRow(incident: Incident) =
    EduListRow(incident.type.ifBlank { "Incident" }, "${incident.description} · ${incident.date}", icon = Icons.Outlined.Gavel, accent = graviteColor(incident.gravite))

/**
 * Trims every value before sending the update. On success it shows a confirmation and calls
 * onSaved, which in StudentDetail bumps the refresh key and re-fetches the profile. On failure it
 * shows the error's user-facing text. In both cases the saving flag is cleared afterwards.
 */
private suspend fun saveSelfProfile(
    api: EduApiClient,
    values: Map<String, String>,
    matricule: String,
    onSaved: () -> Unit,
    message: (String) -> Unit,
    saving: (Boolean) -> Unit,
) {
    api.profileUpdate(values.mapValues { it.value.trim() }, matricule)
        .onSuccess { message("Informations enregistrées."); onSaved() }
        .onFailure { message(it.userFacingMessage()) }
    saving(false)
}
