/*
 * Builds the teacher home screen. It takes its services from Koin, loads the school year, stats,
 * class summaries and today's time slots into Compose state, and passes them to NativeAdminHome
 * together with a fixed set of quick actions and tabs. Data arrives through reload: once at start,
 * again after a forced note sync, and again each time the sync engine's revision changes. Every
 * action, tab and card leads to another screen by calling onOpenModule with a module name string.
 * A library card is fetched on its own and shown only after that fetch succeeds.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.Assignment
import androidx.compose.material.icons.rounded.Badge
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.ChatBubbleOutline
import androidx.compose.material.icons.rounded.EditNote
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.HowToReg
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.MenuBook
import androidx.compose.material.icons.rounded.PersonOutline
import androidx.compose.material.icons.rounded.TableChart
import androidx.compose.material.icons.rounded.TaskAlt
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.config.ConfigStore
import com.dortarel.edumanage.data.config.SchoolConfig
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.PortalLibrary
import com.dortarel.edumanage.data.network.portalLibrary
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.data.repository.DataRepository
import com.dortarel.edumanage.data.repository.NoteClassSummary
import com.dortarel.edumanage.data.repository.TeacherPortalStats
import com.dortarel.edumanage.data.repository.TimeSlot
import com.dortarel.edumanage.data.sync.AutoSyncCoordinator
import com.dortarel.edumanage.data.sync.SyncEngine
import com.dortarel.edumanage.platform.BiometricAuth
import com.dortarel.edumanage.security.AppLockManager
import com.dortarel.edumanage.ui.native_.NativeAction
import com.dortarel.edumanage.ui.native_.NativeCard
import com.dortarel.edumanage.ui.native_.homeReveal
import com.dortarel.edumanage.ui.native_.NativeLiveNotifications
import com.dortarel.edumanage.ui.native_.NativeMetric
import com.dortarel.edumanage.ui.native_.NativeNotice
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.native_.NativePerson
import com.dortarel.edumanage.ui.native_.NativeTab
import com.dortarel.edumanage.ui.native_.NativeTitle
import com.dortarel.edumanage.ui.native_.NativeAdminHome
import com.dortarel.edumanage.ui.native_.nativeGrouped
import com.dortarel.edumanage.ui.native_.rememberUnreadNotifications
import com.dortarel.edumanage.ui.screens.evaluations.formatEvalGrade
import com.dortarel.edumanage.ui.screens.portals.LibraryHomeCard

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.koin.compose.getKoin

/** Portail enseignant — natif (tableau de bord, accès rapide, mes classes). */
@Composable
fun TeacherPortalScreen(onBack: () -> Unit, onOpenModule: (String) -> Unit) {
    NativeLiveNotifications()
    val koin = getKoin()
    // Wrapping each Koin lookup in remember resolves it once, when the screen first enters
    // composition. Recompositions then reuse the same instance instead of looking it up again.
    val prefs: AppPreferences = remember { koin.get<AppPreferences>() }
    val repository: DataRepository = remember { koin.get<DataRepository>() }
    val syncEngine: SyncEngine = remember { koin.get<SyncEngine>() }
    val autoSync: AutoSyncCoordinator = remember { koin.get<AutoSyncCoordinator>() }
    val lock: AppLockManager = remember { koin.get<AppLockManager>() }
    val biometric: BiometricAuth = remember { koin.get<BiometricAuth>() }
    // Only syncState.revision is read here. It is the key of the effect below, so each new
    // revision triggers reload.
    val syncState by syncEngine.state.collectAsState()
    // Null means the stats are not loaded yet. While it is null, the loading flag passed to
    // NativeAdminHome is true and the metrics list is empty.
    var stats by remember { mutableStateOf<TeacherPortalStats?>(null) }
    // This stays an empty string until the first reload. It is shown as the year name and, through
    // ifBlank, as the subtitle of the class list, which therefore has no subtitle while it is
    // blank.
    var schoolYearId by remember { mutableStateOf("") }
    var myClasses by remember { mutableStateOf(emptyList<NoteClassSummary>()) }
    var todaySlots by remember { mutableStateOf(emptyList<TimeSlot>()) }
    val portalApi: EduApiClient = remember { koin.get<EduApiClient>() }
    var library by remember { mutableStateOf<PortalLibrary?>(null) }
    // Runs once per composition of this screen. If the call fails, library stays null and the
    // library card is never drawn.
    LaunchedEffect(Unit) { portalApi.portalLibrary(staff = true).onSuccess { library = it } }
    // The school year is resolved first because the stats and class summaries are both queried for
    // that year. The work runs on Dispatchers.Default, off the main thread, and writes straight
    // into the Compose state above.
    suspend fun reload() = withContext(Dispatchers.Default) {
        schoolYearId = repository.schoolYearForData()
        stats = repository.teacherPortalStats(schoolYearId)
        myClasses = repository.noteClassSummaries(schoolYearId)
        // A failure to read time slots is turned into an empty list, so the today card simply
        // shows no slots. The stats and class queries have no such guard.
        todaySlots = runCatching { repository.timeSlots() }.getOrDefault(emptyList())
    }
    // The first reload shows locally stored data at once. Then autoSync.syncNotes(force = true)
    // runs, and the second reload picks up whatever that sync brought in. Without the second
    // reload, synced notes would only appear once the sync revision changes.
    LaunchedEffect(Unit) {
        reload()
        autoSync.syncNotes(force = true)
        reload()
    }
    // Because a LaunchedEffect keyed on a value also runs when it first enters composition, this
    // reload runs at start as well, alongside the effect above. It then runs again on every
    // revision change.
    LaunchedEffect(syncState.revision) { reload() }

    // If no user name is stored, an empty name is shown. The role label is always "Enseignant".
    val person = NativePerson(prefs.userName ?: "", "Enseignant")
    // The school config is loaded once. When it is null, the school name below falls back to an
    // empty string.
    val config: SchoolConfig? = remember { koin.get<ConfigStore>().load() }
    val unread = rememberUnreadNotifications()
    val ecoleNom = config?.ecoleNom ?: ""
    // Actions rapides du portail enseignant.
    val actions = listOf(
        NativeAction("Saisir les notes", Icons.Rounded.EditNote, NativePalette.blue) { onOpenModule("Notes") },
        NativeAction("Présences", Icons.Rounded.TaskAlt, NativePalette.green) { onOpenModule("Présences") },
        NativeAction("Emploi du temps", Icons.Rounded.CalendarMonth, NativePalette.purple) { onOpenModule("Mon horaire") },
        NativeAction("Mes classes", Icons.Rounded.Groups, NativePalette.orange) { onOpenModule("Liste élèves") },
        NativeAction("Messages", Icons.Rounded.ChatBubbleOutline, NativePalette.cyan) { onOpenModule("Messagerie personnel") },
        NativeAction("Centralisation", Icons.Rounded.TableChart, NativePalette.purple) { onOpenModule("Fiche de centralisation") },
        NativeAction("Mes cours", Icons.Rounded.MenuBook, NativePalette.blue) { onOpenModule("Mes cours / Salles") },
        NativeAction("Ma présence", Icons.Rounded.HowToReg, NativePalette.green) { onOpenModule("Ma présence") },
        NativeAction("Ma comptabilité", Icons.Rounded.AccountBalanceWallet, NativePalette.orange) { onOpenModule("Ma Comptabilité") },
        NativeAction("Ma fiche d'identité", Icons.Rounded.Badge, NativePalette.navy) { onOpenModule("Ma fiche d'identité") },
        NativeAction("Site de l'école", Icons.Rounded.Language, NativePalette.cyan) { onOpenModule("Site web de l'école") },
        NativeAction("Mon profil", Icons.Rounded.PersonOutline, NativePalette.pink) { onOpenModule("Mon profil") },
    )
    // Labels such as "Notes" or "Présences" are repeated across actions, tabs and cards, so
    // several entry points lead to the same module.
    NativeAdminHome(
        person = person, schoolName = ecoleNom, schoolYearName = schoolYearId, metrics = stats?.let {
            // Built only when stats is non-null; orEmpty turns the null case into an empty list.
            // The student count goes through nativeGrouped as a Long. A null averageGrade is shown
            // as "—", while any other value is formatted by formatEvalGrade.
            listOf(
                NativeMetric("Cours attribués", it.courseCount.toString(), Icons.Rounded.MenuBook, NativePalette.blue),
                NativeMetric("Élèves", nativeGrouped(it.studentCount.toLong()), Icons.Rounded.Groups, NativePalette.green),
                NativeMetric("Évaluations", it.totalEvaluations.toString(), Icons.Rounded.Assignment, NativePalette.orange),
                NativeMetric("Moyenne", it.averageGrade?.let(::formatEvalGrade) ?: "—", Icons.Rounded.BarChart, NativePalette.purple),
            )
        }.orEmpty(), actions = actions, tabs = listOf(
            NativeTab("Accueil", Icons.Rounded.Home, true) { },
            NativeTab("Cours", Icons.Rounded.MenuBook) { onOpenModule("Notes") },
            NativeTab("Horaire", Icons.Rounded.CalendarMonth) { onOpenModule("Mon horaire") },
            NativeTab("Profil", Icons.Rounded.PersonOutline) { onOpenModule("Mon profil") },
        ),
        onOpenMessages = { onOpenModule("Notifications") }, userPhotoUrl = prefs.userPhoto, unread = unread,
        loading = stats == null,
        beforeList = {
            TeacherTodayCard(
                todaySlots,
                { onOpenModule("Présences") },
                { onOpenModule("Notes") },
                { onOpenModule("Mon horaire") },
            )
            library?.let {
                // Drawn only after portalLibrary has succeeded. Catalog and 3D tour each open
                // their own module name.
                LibraryHomeCard(
                    info = it,
                    onOpenCatalog = { onOpenModule("Ma bibliothèque") },
                    onOpenVr = { onOpenModule("Visite 3D de la bibliothèque") },
                )
            }
        },
        listContent = {
            NativeTitle("Mes classes", schoolYearId.ifBlank { null })
            if (myClasses.isEmpty()) NativeNotice("Aucune classe attribuée pour cette année.")
            myClasses.forEachIndexed { index, summary ->
                TeacherClassCard(
                    summary = summary,
                    index = index,
                    onOpenNotes = { onOpenModule("Notes") },
                    onOpenPresence = { onOpenModule("Présences") },
                )
            }
        },
    )
}

/** Today's lessons of the teacher, with the roll call, the marks and the timetable. */
@Composable
private fun TeacherTodayCard(slots: List<TimeSlot>, onPresence: () -> Unit, onNotes: () -> Unit, onSchedule: () -> Unit) {
    // jourOrder counts Monday as 1, like ISO days.
    val today = java.time.LocalDate.now().dayOfWeek.value
    val lessons = slots.filter { it.jourOrder == today }.sortedBy { it.numero }
    NativeCard(stripe = NativePalette.blue) {
        NativeTitle("Aujourd'hui", lessons.size.toString())
        if (lessons.isEmpty()) Text("Aucun cours aujourd'hui.", color = NativePalette.muted, fontSize = 13.sp)
        lessons.forEach { Text("${it.heureDebut}–${it.heureFin} · ${it.nomCours} · ${it.nomClasse}", color = NativePalette.text, fontSize = 13.sp) }
        Row {
            TextButton(onClick = onPresence) { Text("Présences") }
            TextButton(onClick = onNotes) { Text("Notes") }
            TextButton(onClick = onSchedule) { Text("Horaire") }
        }
    }
}

/** One of the teacher's classes: its courses and pupils, with its marks and roll call. */
@Composable
private fun TeacherClassCard(summary: NoteClassSummary, index: Int, onOpenNotes: () -> Unit, onOpenPresence: () -> Unit) {
    NativeCard(modifier = Modifier.homeReveal(index), onClick = onOpenNotes) {
        Text(summary.classe.label, color = NativePalette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text("${summary.courseCount} cours · ${summary.studentCount} élève(s)", color = NativePalette.muted, fontSize = 12.sp)
        TextButton(onClick = onOpenPresence) { Text("Présences") }
    }
}
