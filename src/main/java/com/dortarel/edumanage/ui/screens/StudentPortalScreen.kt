/*
 * Builds the portal home for a student, or for a parent viewing one of their children, from data
 * fetched through EduApiClient. The role stored in AppPreferences picks the branch: a parent first
 * sees a list of children, and tapping one sets the shared selected matricule and opens the same
 * home a student sees. Five LaunchedEffect blocks keyed on that matricule and on the app refresh
 * tick load the dashboard, results verification, library, coach and timetable into local state,
 * and the first two keep polling in loops. Every tile and tab only forwards a module name to
 * onOpenModule. Small private helpers format grades, dates and amounts.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Badge
import androidx.compose.material.icons.rounded.Campaign
import androidx.compose.material.icons.rounded.ChatBubbleOutline
import androidx.compose.material.icons.rounded.EditNote
import androidx.compose.material.icons.rounded.EventAvailable
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.FactCheck
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.LocalLibrary
import androidx.compose.material.icons.rounded.Logout
import androidx.compose.material.icons.rounded.MenuBook
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Receipt
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.MyScheduleSlot
import com.dortarel.edumanage.data.network.PortalChild
import com.dortarel.edumanage.data.network.PortalCoach
import com.dortarel.edumanage.data.network.PortalDashboardResponse
import com.dortarel.edumanage.data.network.PortalLibrary
import com.dortarel.edumanage.data.network.portalLibrary
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.ui.native_.NativeAction
import com.dortarel.edumanage.ui.native_.NativeLesson
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.native_.NativePerson
import com.dortarel.edumanage.ui.native_.NativeTab
import com.dortarel.edumanage.ui.native_.SessionActions
import com.dortarel.edumanage.ui.native_.NativeListRow
import com.dortarel.edumanage.ui.native_.NativeTitle
import com.dortarel.edumanage.ui.native_.nativeSubjectColor
import com.dortarel.edumanage.ui.native_.nativeSubjectIcon
import com.dortarel.edumanage.ui.native_.homeReveal
import com.dortarel.edumanage.ui.native_.DashBlockView
import com.dortarel.edumanage.ui.native_.NativeLiveNotifications
import com.dortarel.edumanage.ui.native_.rememberUnreadNotifications
import com.dortarel.edumanage.ui.native_.appRefreshTick
import com.dortarel.edumanage.ui.native_.NativeParentHome
import com.dortarel.edumanage.ui.native_.NativeStudentHome
import com.dortarel.edumanage.ui.nav.PlatformBackHandler

import kotlinx.coroutines.delay
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

import org.koin.compose.getKoin

/** Portail élève — tableau de bord. */

@Composable
fun StudentPortalScreen(onBack: () -> Unit, onOpenModule: (String) -> Unit) {
    NativeLiveNotifications()
    val koin = getKoin()
    // The Koin lookups are wrapped in remember so the same instances are reused across
    // recompositions.
    val prefs: AppPreferences = remember { koin.get<AppPreferences>() }
    val client: EduApiClient = remember { koin.get<EduApiClient>() }
    // This is read on every recomposition, and any role other than "parent" gets the student
    // layout.
    val isParent = prefs.userRole == "parent"
    var confirmLogout by remember { mutableStateOf(false) }
    // Each button closes the dialog first, so it never stays up while logout is requested.
    if (confirmLogout) {
        AlertDialog(
            onDismissRequest = { confirmLogout = false },
            confirmButton = { TextButton(onClick = { confirmLogout = false; SessionActions.requestLogout() }) { Text("Se déconnecter") } },
            dismissButton = { TextButton(onClick = { confirmLogout = false }) { Text("Annuler") } },
            title = { Text("Se déconnecter ?") },
            text = { Text("Vous devrez vous reconnecter pour accéder à votre espace.") },
        )
    }
    // All of this screen state lives only as long as this composable stays in composition.
    var dashboard by remember { mutableStateOf<PortalDashboardResponse?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var refreshKey by remember { mutableStateOf(0) }
    // Enfant sélectionné (parent) ; au démarrage, le dernier enfant ouvert.
    var selected by remember { mutableStateOf(if (isParent) (prefs.selectedChildMatricule ?: "") else "") }
    // For these nullable results, null means either not loaded yet or a failed fetch, and the
    // sections below treat both cases the same.
    var verification by remember { mutableStateOf<com.dortarel.edumanage.data.network.PortalVerificationResponse?>(null) }
    var verifLoading by remember { mutableStateOf(true) }
    var library by remember { mutableStateOf<PortalLibrary?>(null) }
    var coach by remember { mutableStateOf<PortalCoach?>(null) }
    var menuSchedule by remember { mutableStateOf<com.dortarel.edumanage.data.network.MyScheduleResponse?>(null) }
    var showSheet by remember { mutableStateOf(false) }
    // This value is used as a key below, so a new value cancels and relaunches every effect that
    // lists it, forcing fresh fetches.
    val appTick = appRefreshTick()

    // Tableau de bord, rechargé toutes les 60 s.
    LaunchedEffect(selected, refreshKey, appTick) {
        // The loop polls until the effect is cancelled, which happens when selected, refreshKey or
        // appTick changes or the screen leaves composition. An empty selected is passed to
        // portalDashboard as is.
        while (true) {
            loading = true
            // A failure keeps the last dashboard and only sets error, so stale data stays visible
            // alongside the message.
            client.portalDashboard(selected).onSuccess {
                dashboard = it; error = null
                // A parent with no remembered child adopts the matricule the server returned.
                // Writing selected restarts every effect keyed on it, so all five loads rerun for
                // that child.
                if (isParent && selected.isBlank() && it.matricule.isNotBlank()) {
                    selected = it.matricule
                    prefs.selectedChildMatricule = selected
                }
            }.onFailure { error = it.message ?: "Chargement impossible." }
            loading = false
            delay(60_000)
        }
    }
    // Vérification des résultats, rechargée toutes les 2 min.
    LaunchedEffect(selected, refreshKey, appTick) {
        // The result is cleared before the loop so a previous child's result is not shown while
        // the new one loads. Failures are ignored and leave it null.
        verification = null
        while (true) {
            verifLoading = true
            client.portalVerification(selected).onSuccess { verification = it }
            verifLoading = false
            delay(120_000)
        }
    }
    // Bibliothèque de l'élève.
    LaunchedEffect(selected, appTick) {
        // The library is reset for each child. On failure it stays null and the library title
        // below is hidden.
        library = null
        client.portalLibrary(selected)
            .onSuccess { library = it }
    }
    // Coach pédagogique, retenu seulement s'il a des blocs.
    LaunchedEffect(selected, appTick) {
        // A coach with an empty blocs list is stored as null, so StudentCoachCard is not composed
        // at all.
        coach = null
        client.portalEvaluations(selected).onSuccess { ev ->
            coach = ev.coach?.takeIf { c -> c.blocs.isNotEmpty() }
        }
    }
    // Emploi du temps — sert la section des cours du jour.
    LaunchedEffect(selected, appTick) {
        // The timetable is reset so the lesson list never shows the previous child's schedule. It
        // loads once per key, unlike the two polling effects.
        menuSchedule = null
        client.mySchedule(selected).onSuccess { menuSchedule = it }
    }

    // Retour : un parent qui a ouvert un enfant revient à la liste.
    PlatformBackHandler(enabled = isParent && showSheet) { showSheet = false }

    // Clochette (badge non-lu).
    val unreadCount = rememberUnreadNotifications()

    /** Action du tableau de bord → ouvre le module [target]. */
    fun action(
        label: String,
        target: String,
        icon: ImageVector,
        color: Color = NativePalette.blue,
    ) = NativeAction(label, icon, color, onClick = { onOpenModule(target) })

    // Barre d'onglets.
    val navItems = listOf(
        NativeTab("Accueil", Icons.Rounded.Home, true, onClick = { showSheet = false }),
        NativeTab(if (isParent) "Enfants" else "Cours", if (isParent) Icons.Rounded.Groups else Icons.Rounded.MenuBook, onClick = {
            if (isParent) showSheet = false else onOpenModule("Mon horaire")
        }),
        NativeTab(if (isParent) "Paiements" else "Notes", if (isParent) Icons.Rounded.AccountBalanceWallet else Icons.Rounded.EditNote, onClick = {
            if (isParent) onOpenModule("Situation financière") else onOpenModule("Mes évaluations")
        }),
        NativeTab("Plus", Icons.Rounded.MoreHoriz, onClick = { onOpenModule("Mon espace complet") }),
    )
    // This is true only before the first dashboard arrives, so the 60 s reloads refresh data
    // silently instead of returning to the loading state.
    val initialLoading = loading && dashboard == null

    // ── PARENT : liste des enfants tant qu'aucun n'est ouvert ─
    if (isParent && !showSheet) {
        // Children come from the dashboard, so the list stays empty until the first load succeeds.
        val dBabies: List<PortalChild> = dashboard?.children ?: emptyList()
        // Tapping a child stores its matricule in both preference fields and clears dashboard,
        // which makes initialLoading true again until that child's data arrives.
        val dPersons = dBabies.map { c -> NativePerson(c.nomComplet, c.classe, onClick = {
            if (selected == c.matricule) refreshKey++
            selected = c.matricule; prefs.selectedChildMatricule = c.matricule; prefs.matricule = c.matricule
            dashboard = null; showSheet = true
        }) }
        // Each label maps to a module name, and several differ from their label, e.g. "Présences"
        // opens "Mon dossier".
        val dActions = listOf(
            action("Notes", "Mes évaluations", Icons.Rounded.EditNote, StudentTones.academic),
            action("Paiements", "Situation financière", Icons.Rounded.Payments, StudentTones.finance),
            action("Présences", "Mon dossier", Icons.Rounded.EventAvailable, StudentTones.amber),
            action("Messagerie", "Messagerie portail", Icons.Rounded.ChatBubbleOutline, StudentTones.slate),
            action("Bibliothèque", "Ma bibliothèque", Icons.Rounded.LocalLibrary, StudentTones.teal),
            action("Discipline", "Ma discipline", Icons.Rounded.Shield, StudentTones.amber),
            action("Mon profil", "Profil élève", Icons.Rounded.Person, StudentTones.academic),
            NativeAction("Se déconnecter", Icons.Rounded.Logout, StudentTones.exit, onClick = { confirmLogout = true }),
        )
        // initialLoading and error come from the dashboard effect, which keeps polling while this
        // list is shown.
        NativeParentHome(dPersons, dActions, navItems, initialLoading, error,
            notifications = { onOpenModule("Notifications") }, unreadCount = unreadCount)
        // The early return keeps the student home below from composing while the parent list is
        // shown.
        return
    }

    // ── ÉLÈVE (ou parent avec un enfant ouvert) : accueil ──
    val dayNames = mapOf(
        "MONDAY" to "Lundi", "TUESDAY" to "Mardi", "WEDNESDAY" to "Mercredi",
        "THURSDAY" to "Jeudi", "FRIDAY" to "Vendredi", "SATURDAY" to "Samedi", "SUNDAY" to "Dimanche",
    )
    // The date is read on each recomposition in the device time zone. dayOfWeek.name is the
    // English enum constant, which dayNames maps to the French day names that the timetable uses
    // in jour.
    val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
    val todayName = dayNames[today.dayOfWeek.name]
    val allSlots = menuSchedule?.slots ?: emptyList()
    // Cours du jour s'il y en a, sinon ceux du prochain jour de cours.
    val todaySlots = allSlots.filter { it.jour == todayName }.sortedBy { it.numero }
    // Example: if today has slots for periods 3 and 1, the label is "Aujourd'hui" and they are
    // listed 1 then 3. With no slots today, the next day that has any is used instead.
    val upcoming: Pair<String, List<MyScheduleSlot>> = if (todaySlots.isNotEmpty()) {
        "Aujourd'hui" to todaySlots
    } else {
        val order = listOf("Lundi", "Mardi", "Mercredi", "Jeudi", "Vendredi", "Samedi")
        // Sunday is absent from order, so on Sunday indexOf gives -1 and the search starts at
        // Lundi. Otherwise the search starts the day after today. Example: Mercredi (index 2)
        // gives idx 3, which checks Jeudi, Vendredi, Samedi, Lundi, Mardi, then Mercredi.
        val idx = order.indexOf(todayName).let { if (it < 0) 0 else it + 1 }
        // If no day has slots, nextDay is null, the label is empty, and filtering on jour == null
        // returns an empty list.
        val nextDay = (0 until order.size).map { order[(idx + it) % order.size] }.firstOrNull { d -> allSlots.any { it.jour == d } }
        (nextDay ?: "") to allSlots.filter { it.jour == nextDay }.sortedBy { it.numero }
    }
    // At most four lessons are kept. trim removes the leading space left when the day label is
    // empty, so " 08:00 – 09:00" becomes "08:00 – 09:00".
    val dotNodes: List<NativeLesson> = upcoming.second.take(4).map { s ->
        NativeLesson(s.cours, "${upcoming.first} ${s.heureDebut} – ${s.heureFin}".trim(),
            listOf(s.salle, s.classe).filter { it.isNotBlank() }.joinToString(" · "), nativeSubjectColor(s.cours),
            onClick = { onOpenModule("Mon horaire") })
    }
    // En-tête : nom + rôle · classe.
    val user = NativePerson(
        dashboard?.nomComplet?.takeIf { it.isNotBlank() } ?: prefs.userName.orEmpty(),
        (listOf(if (isParent) "Parent" else "Élève", dashboard?.classe.orEmpty())).filter { it.isNotBlank() }.joinToString(" · "),
    )

    // Grille d'accueil de l'élève.
    val actions = listOf(
        action("Mes évaluations", "Mes évaluations", Icons.Rounded.EditNote, StudentTones.indigo),
        action("Vérification des résultats", "Vérification des résultats", Icons.Rounded.FactCheck, StudentTones.academic),
        action("Mon macaron", "Mon macaron", Icons.Rounded.Badge, StudentTones.teal),
        action(if (isParent) "Carte d'élève" else "Ma carte d'élève", "Ma carte d'élève", Icons.Rounded.Badge, StudentTones.teal),
        action("Situation financière", "Situation financière", Icons.Rounded.AccountBalanceWallet, StudentTones.finance),
        action("Factures & reçus", "Factures & reçus", Icons.Rounded.Receipt, StudentTones.finance),
        action("Messagerie", "Messagerie portail", Icons.Rounded.ChatBubbleOutline, StudentTones.slate),
        action("Communiqués", "Communiqués", Icons.Rounded.Campaign, StudentTones.indigo),
        action("Ma bibliothèque", "Ma bibliothèque", Icons.Rounded.LocalLibrary, StudentTones.teal),
        action("Ma discipline", "Ma discipline", Icons.Rounded.Shield, StudentTones.amber),
        action("Mon profil", "Profil élève", Icons.Rounded.Person, StudentTones.academic),
        NativeAction("Se déconnecter", Icons.Rounded.Logout, StudentTones.exit, onClick = { confirmLogout = true }),
    )

    val notifications = { onOpenModule("Notifications") }
    val onOpenSchedule = { onOpenModule("Mon horaire") }

    // The dashboard error takes precedence over annoncesError, which shows only when non-blank.
    // The stored photo is used as the avatar only for a student.
    NativeStudentHome(
        user = user,
        actions = actions,
        lessons = dotNodes,
        tabs = navItems,
        onNotifications = notifications,
        onSchedule = onOpenSchedule,
        initialLoading = initialLoading,
        errorText = error ?: dashboard?.annoncesError?.takeIf { it.isNotBlank() },
        // Aperçu des trois dernières annonces.
        annonces = (dashboard?.annonces ?: emptyList()).take(3).map { it.title to it.content },
        avatarUrl = if (isParent) null else prefs.userPhoto,
        unreadCount = unreadCount,
        quickAccessSpec = "Accès rapide",
        quickAccessSlot = {
            // Coach, vérification des résultats et bibliothèque sous l'accès rapide.
            coach?.let { c -> StudentCoachCard(c, onOpen = { onOpenModule("Mes évaluations") }) }
            if (verifLoading || verification != null) {
                // This title shows while verification is loading or after it has loaded. A failed
                // fetch hides it once loading ends.
                NativeTitle("Vérification des résultats", action = "Voir", onAction = { onOpenModule("Vérification des résultats") })
            }
            if (library != null) {
                // The library title appears only after a successful fetch for the current child.
                NativeTitle("Ma bibliothèque", action = "Voir", onAction = { onOpenModule("Ma bibliothèque") })
            }
        },
        content = {
            // ── Dernières notes, colorées par matière.
            val notes = dashboard?.dernieresNotes ?: emptyList()
            if (notes.isNotEmpty()) {
                // This section appears only when the dashboard lists at least one recent note, and
                // at most five rows follow.
                NativeTitle("Dernières notes", action = "Voir tout", onAction = { onOpenModule("Mes évaluations") })
                notes.take(5).forEach { n ->
                    NativeListRow(
                        title = n.cours,
                        subtitle = listOf(n.periode, shortDate(n.date)).filter { it.isNotBlank() }.joinToString(" · "),
                        icon = nativeSubjectIcon(n.cours),
                        color = nativeSubjectColor(n.cours),
                        menu = { Text(grade(n.cote), fontWeight = FontWeight.SemiBold) },
                    )
                }
            }
        },
    )
}

/** Formate un montant (valeur absolue) → « 7400,00 USD ». */
private fun money(v: Double): String {
    // The sign is dropped and the amount is rounded to whole cents with Math.rint, which rounds
    // halves to even. Example: -12.5 becomes 1250 cents, printed "12,50 USD". padStart keeps 5
    // cents as "05".
    val c = Math.rint(kotlin.math.abs(v) * 100).toLong()
    return "${c / 100},${(c % 100).toString().padStart(2, '0')} USD"
}

/** Note arrondie au centième. */
private fun grade(v: Double): String {
    // Whole results print without a decimal part, and others print through Double.toString with a
    // dot. Example: 14.0 gives "14", while 13.456 gives 1345.6, which rounds to 1346 and prints
    // "13.46".
    val r = Math.rint(v * 100) / 100.0
    return if (r % 1.0 == 0.0) r.toLong().toString() else r.toString()
}

/** « AAAA-MM-JJ » → « JJ/MM ». */
private fun shortDate(raw: String): String =
    if (raw.isBlank()) "" else raw.take(10).split("-").let { if (it.size == 3) "${it[2]}/${it[1]}" else raw }

/** Coach pédagogique : bandeau + analyse repliable. */
@Composable
private fun StudentCoachCard(coach: PortalCoach, onOpen: () -> Unit) {
    // The toggle is kept per card instance and resets if the card leaves composition, for instance
    // when coach is cleared for another child.
    var showAnalysis by remember { mutableStateOf(false) }
    // Only the first "bandeau" block becomes the header. rest excludes that block by reference, so
    // any other block of the same type stays in the analysis.
    val banner = coach.blocs.firstOrNull { it.type == "bandeau" }
    val rest = coach.blocs.filter { it !== banner }
    Column(Modifier.homeReveal(0).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (banner != null) DashBlockView(banner, { onOpen() })
        // The banner shows even when coach.available is false. The analysis toggle needs both
        // availability and at least one other block.
        if (coach.available && rest.isNotEmpty()) {
            OutlinedButton(onClick = { showAnalysis = !showAnalysis }, shape = RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth()) {
                Icon(if (showAnalysis) Icons.Rounded.ExpandLess else Icons.Rounded.AutoAwesome, null, Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text(if (showAnalysis) "Masquer l'analyse" else "Voir l'analyse de mon coach", fontWeight = FontWeight.SemiBold)
            }
            // The remaining blocks animate in and out rather than appearing abruptly. Each one
            // opens the evaluations module through onOpen, just as the banner does.
            androidx.compose.animation.AnimatedVisibility(visible = showAnalysis) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    rest.forEach { DashBlockView(it, { onOpen() }) }
                }
            }
        }
    }
}

/** Teintes des tuiles de l'espace élève / parent, par nature d'accès. */
private object StudentTones {
    val academic = NativePalette.blue
    val finance = NativePalette.green
    val amber = NativePalette.orange
    val slate = Color(0xFF64748B)
    val teal = Color(0xFF0D9488)
    val indigo = Color(0xFF4F46E5)
    val exit = NativePalette.pink
}
