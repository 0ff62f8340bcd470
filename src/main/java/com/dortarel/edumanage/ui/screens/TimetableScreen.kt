/*
 * Shows the weekly timetable and chooses its data source from the stored user role. Teachers,
 * students and parents get TeacherScheduleGrid, which polls the API client every minute and can
 * open one slot in a course detail view. Other roles read the repository's local time slots once
 * and show them as a timeline. If no slots exist yet but teacher assignments do, those roles get a
 * plain list of the assignments instead. Both paths turn their records into TimelineLesson for
 * ScheduleTimelineScreen, and the French day labels are the shared key between the data and the
 * day tabs.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.MyScheduleResponse
import com.dortarel.edumanage.data.network.MyScheduleSlot
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.data.repository.DataRepository
import com.dortarel.edumanage.ui.native_.NativeCard
import com.dortarel.edumanage.ui.native_.NativeCourse
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.native_.NativeSchedule
import com.dortarel.edumanage.ui.native_.NativeTitle
import kotlinx.coroutines.delay
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime
import org.koin.compose.getKoin

/**
 * These labels are also matched against each slot's jour field, so they must match the data's
 * spelling exactly. Sunday has no tab.
 */
private val WEEK_DAYS = listOf("Lundi", "Mardi", "Mercredi", "Jeudi", "Vendredi", "Samedi")

/** Jour du mois de chaque libellé dans la semaine courante (commençant le lundi), "" si inconnu. */
private fun weekDates(labels: List<String>): List<String> {
    val today = kotlinx.datetime.Clock.System.now()
        .toLocalDateTime(kotlinx.datetime.TimeZone.currentSystemDefault()).date
    // Monday is found by subtracting the day-of-week ordinal, where Monday is 0. For example, on
    // Wednesday the 15th the ordinal is 2, so Monday is the 13th and "Vendredi" (index 4) gives
    // "17". A label not in the seven-day list gives "".
    val monday = today.minus(kotlinx.datetime.DatePeriod(days = today.dayOfWeek.ordinal))
    val week = listOf("Lundi", "Mardi", "Mercredi", "Jeudi", "Vendredi", "Samedi", "Dimanche")
    return labels.map { l ->
        val i = week.indexOf(l)
        if (i < 0) "" else monday.plus(kotlinx.datetime.DatePeriod(days = i)).dayOfMonth.toString()
    }
}

/** Libellé français (lundi..samedi) du jour courant ; le dimanche donne "Lundi". */
internal fun todayLabel(): String = when (
    kotlinx.datetime.Clock.System.now()
        .toLocalDateTime(kotlinx.datetime.TimeZone.currentSystemDefault()).dayOfWeek
) {
    // Any day not listed, which means Monday or Sunday, falls through to "Lundi", so on Sunday the
    // Monday tab is preselected.
    java.time.DayOfWeek.TUESDAY -> "Mardi"
    java.time.DayOfWeek.WEDNESDAY -> "Mercredi"
    java.time.DayOfWeek.THURSDAY -> "Jeudi"
    java.time.DayOfWeek.FRIDAY -> "Vendredi"
    java.time.DayOfWeek.SATURDAY -> "Samedi"
    else -> "Lundi"
}

@Composable
fun TimetableScreen(onBack: () -> Unit) {
    // Dependencies are resolved from Koin once and kept with remember, so recomposition does not
    // look them up again.
    val koin = getKoin()
    val repository = remember { koin.get<DataRepository>() }
    val prefs = remember { koin.get<AppPreferences>() }
    // Enseignant / élève / parent : vue grille de l'emploi du temps récupéré depuis l'API.
    if (prefs.userRole in setOf("teacher", "student", "parent")) {
        TeacherScheduleGrid(onBack = onBack)
        return
    }
    // Repository data is read once, when this composable enters composition, and is never
    // reloaded. That is why the timeline below gets a no-op refresh and never shows loading or an
    // error.
    val slots = remember { repository.timeSlots() }
    val admin = remember { repository.timetableEntries() }
    val year = remember { repository.currentYear() }
    val today = remember {
        kotlinx.datetime.Clock.System.now()
            .toLocalDateTime(kotlinx.datetime.TimeZone.currentSystemDefault())
    }
    val todayLabel = remember {
        when (today.dayOfWeek) {
            java.time.DayOfWeek.TUESDAY -> "Mardi"
            java.time.DayOfWeek.WEDNESDAY -> "Mercredi"
            java.time.DayOfWeek.THURSDAY -> "Jeudi"
            java.time.DayOfWeek.FRIDAY -> "Vendredi"
            java.time.DayOfWeek.SATURDAY -> "Samedi"
            else -> "Lundi"
        }
    }
    val nowMinutes = remember { today.hour * 60 + today.minute }
    // The selected day starts on today's label and changes only when the user picks another tab.
    var day by remember { mutableStateOf(todayLabel) }
    val cours = remember(slots, day) { slots.filter { it.jour == day } }
    val subtitle = if (slots.isNotEmpty()) when (prefs.userRole) {
        "teacher" -> "Vos créneaux" + (year.takeIf { it.isNotBlank() }?.let { " · $it" } ?: "")
        "student", "parent" -> "Horaire de la classe"
        else -> "Emploi du temps de l'établissement"
    } else when (prefs.userRole) {
        "teacher" -> "Cours attribués" + (year.takeIf { it.isNotBlank() }?.let { " · $it" } ?: "")
        "student", "parent" -> "Cours de la classe"
        else -> "Attributions de l'établissement"
    }
    // Chef / coordination / direction : créneaux de l'école si déjà générés, sinon les
    // cours attribués aux enseignants (pas encore placés sur une grille de créneaux).
    if (slots.isEmpty() && admin.isNotEmpty()) {
        // This branch runs when no slot grid exists yet. The tabs show three-letter day names
        // ("Mercredi" becomes "Mer"), and selecting one only updates day; the cards list every
        // assignment whatever day is chosen. selectedIndex is coerced so that a label missing from
        // WEEK_DAYS selects the first tab instead of -1.
        NativeSchedule(
            days = WEEK_DAYS.map { it.take(3) },
            selectedDay = WEEK_DAYS.indexOf(day).coerceAtLeast(0),
            onDay = { day = WEEK_DAYS[it] },
            lessons = emptyList(),
            loading = false,
            error = null,
            onBack = onBack,
            extra = {
                NativeTitle("Cours attribués", year)
                for (entry in admin) {
                    NativeCard {
                        Text(entry.nomCours, color = NativePalette.text, fontWeight = FontWeight.Bold)
                        // The room name falls back to the room code when the name is blank.
                        Text(
                            entry.nomSalle.ifBlank { entry.codeSalle },
                            color = NativePalette.muted,
                            fontSize = 13.sp,
                        )
                    }
                }
            },
            dates = weekDates(WEEK_DAYS),
        )
        return
    }
    // Repository slots map onto TimelineLesson by position, and this path also passes the teacher
    // name.
    val timelineLessons = slots.map {
        TimelineLesson(it.jour, it.numero, it.heureDebut, it.heureFin, it.nomCours, it.nomSalle, it.nomClasse, it.nomEnseignant)
    }
    ScheduleTimelineScreen(
        title = "Emploi du temps",
        subtitle = subtitle,
        days = WEEK_DAYS,
        lessons = timelineLessons,
        isLoading = false,
        error = null,
        onBack = onBack,
        onRefresh = {},
    )
}

/** Emploi du temps issu de l'API (enseignant, élève, parent), rechargé chaque minute. */
@Composable
private fun TeacherScheduleGrid(onBack: () -> Unit) {
    val koin = getKoin()
    val api = remember { koin.get<EduApiClient>() }
    val prefs = remember { koin.get<AppPreferences>() }
    // Only parents send a child matricule, taken from the selected child or "" when none is set.
    // Every other role always requests with "".
    val kidMat = if (prefs.userRole == "parent") prefs.selectedChildMatricule ?: "" else ""
    var response by remember { mutableStateOf<MyScheduleResponse?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var offline by remember { mutableStateOf(false) }
    var reloadKey by remember { mutableStateOf(0) }
    val poke = com.dortarel.edumanage.ui.native_.appRefreshTick()

    // A change to kidMat, reloadKey (bumped by the refresh action) or the app-wide tick cancels
    // the running loop and starts a new one. So a refresh fetches at once and then resumes the
    // 60-second cadence.
    LaunchedEffect(kidMat, reloadKey, poke) {
        while (true) {
            loading = true
            val result = api.mySchedule(kidMat)
            // A failure sets error but keeps the last successful response, so old data stays on
            // screen beside the message. A later success clears the error.
            result.onSuccess { r -> response = r; error = null }
            // A fixed French message is used when the exception carries none.
            result.exceptionOrNull()?.let { error = it.message ?: "Chargement impossible." }
            loading = false
            delay(60_000L)
        }
    }

    val todayLabel = remember { todayLabel() }
    val current = response
    // An absent or empty day list from the server falls back to Monday through Saturday, so the
    // tabs never disappear.
    val jours = current?.jours?.takeIf { it.isNotEmpty() }
        ?: listOf("Lundi", "Mardi", "Mercredi", "Jeudi", "Vendredi", "Samedi")
    val nb = (current?.nbCreneaux ?: 8).coerceIn(1, 12)
    val slots = current?.slots ?: emptyList()
    val grid = remember(slots) { slots.associateBy { it.jour to it.numero } }
    // Créneaux du jour, triés par numéro.
    val todayCours: List<MyScheduleSlot> = remember(slots, todayLabel) {
        slots.filter { it.jour == todayLabel }.sortedBy { it.numero }
    }
    var selected by remember { mutableStateOf<MyScheduleSlot?>(null) }
    // Back from the detail view returns to the timetable.
    com.dortarel.edumanage.ui.nav.PlatformBackHandler(enabled = selected != null) { selected = null }

    // The local copy lets the smart cast to non-null work, because selected is a delegated var.
    val sel = selected
    // While a slot is selected, the detail view replaces the whole timetable. Its back button and
    // the platform back handler both clear the selection to return.
    if (sel != null) {
        NativeCourse(
            cours = sel.cours,
            classe = sel.classe,
            timeline = "",
            horaire = "${sel.jour} ${sel.heureDebut} – ${sel.heureFin}",
            salle = sel.salle,
            icon = "",
            materials = emptyList(),
            onBack = { selected = null },
        )
        return
    }

    // Any role other than teacher reaching this point is student or parent, and both are labelled
    // as the class schedule.
    val headerSub = if (prefs.userRole == "teacher") "Mon emploi du temps" else "Horaire de la classe"
    // Class and year are joined with " · ", and blank ones are skipped. If both are blank and a
    // loaded response is unpublished, the line says the schedule is not yet published; otherwise
    // it stays empty.
    val subLine = listOf(current?.classe ?: "", current?.annee ?: "")
        .filter { it.isNotBlank() }.joinToString(" · ")
        .ifBlank { if (current != null && !current.published) "Horaire non encore publié" else "" }
    val lessons = slots.map {
        TimelineLesson(it.jour, it.numero, it.heureDebut, it.heureFin, it.cours, it.salle, it.classe)
    }
    // isLoading is true only until the first response arrives, so the periodic reloads never hide
    // the grid already shown.
    ScheduleTimelineScreen(
        title = headerSub,
        subtitle = subLine,
        days = jours,
        lessons = lessons,
        isLoading = loading && current == null,
        error = error,
        onBack = onBack,
        onRefresh = { reloadKey++ },
        onLessonClick = remember(slots) {
            { les: TimelineLesson ->
                selected = slots.firstOrNull {
                    // A tapped lesson is matched back to its slot by day, slot number and course
                    // title, and the first match wins. With no match, selected stays null and
                    // nothing opens. remember(slots) rebuilds this handler only when the slot list
                    // changes.
                    it.jour == les.day && it.numero == les.number && it.cours == les.title
                }
            }
        },
        emptyMessage = if (current != null && !current.published)
            "L'horaire n'a pas encore été publié par la direction." else "Aucun cours programmé pour le moment.",
    )
}
