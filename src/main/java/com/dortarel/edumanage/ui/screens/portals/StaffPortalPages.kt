/*
 * Shows three staff portal screens: courses grouped by room, the day's attendance with its monthly
 * history, and pay with advances and bonuses. Each screen gets EduApiClient from Koin and fetches
 * in a LaunchedEffect keyed on a reload counter. The result or a readable error message goes into
 * Compose state. Any callback that increments the counter runs the fetch again, and the previous
 * data stays on screen until new data replaces it. The presence screen also posts actions through
 * a coroutine scope and reloads after each accepted one. Private helpers format money and dates,
 * map attendance statuses to colours and labels, and draw the contents of cards and rows.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Login
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material.icons.rounded.Cancel
import androidx.compose.material.icons.rounded.CardGiftcard
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Event
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.MeetingRoom
import androidx.compose.material.icons.rounded.MenuBook
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.RequestQuote
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.StaffAdvance
import com.dortarel.edumanage.data.network.StaffBonus
import com.dortarel.edumanage.data.network.StaffCourse
import com.dortarel.edumanage.data.network.StaffPresenceLine
import com.dortarel.edumanage.data.network.StaffSalary
import androidx.compose.material3.LinearProgressIndicator
import com.dortarel.edumanage.data.network.StaffCoursesResponse
import com.dortarel.edumanage.data.network.StaffPresenceRequest
import com.dortarel.edumanage.data.network.StaffPresenceResponse
import com.dortarel.edumanage.data.network.StaffSalariesResponse
import com.dortarel.edumanage.data.network.userFacingMessage
import com.dortarel.edumanage.ui.native_.NativeButton
import com.dortarel.edumanage.ui.native_.NativeCard
import com.dortarel.edumanage.ui.native_.NativeFormSection
import com.dortarel.edumanage.ui.native_.NativeListRow
import com.dortarel.edumanage.ui.native_.NativeLoading
import com.dortarel.edumanage.ui.native_.NativeMetric
import com.dortarel.edumanage.ui.native_.NativeMetrics
import com.dortarel.edumanage.ui.native_.NativeNotice
import com.dortarel.edumanage.ui.native_.NativePage
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.native_.NativeSegments
import com.dortarel.edumanage.ui.native_.NativeTextField
import com.dortarel.edumanage.ui.native_.NativeTitle
import com.dortarel.edumanage.ui.native_.nativeGrouped
import com.dortarel.edumanage.ui.nav.rememberScreenState
import kotlinx.coroutines.launch
import org.koin.compose.getKoin

// ---------------------------------------------------------------------
// COURS / SALLES
// ---------------------------------------------------------------------

@Composable
fun StaffCoursesScreen(onBack: () -> Unit, onOpenModule: (String) -> Unit) {
    val koin = getKoin()
    // The client is looked up in Koin only once per composition, because remember keeps the first
    // result across recompositions.
    val api: EduApiClient = remember { koin.get() }
    var data by remember { mutableStateOf<StaffCoursesResponse?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // This counter exists only to key the LaunchedEffect below. Each increment cancels any running
    // fetch and starts a new one.
    var reload by remember { mutableStateOf(0) }

    LaunchedEffect(reload) {
        // Only the error is cleared before fetching, so data already loaded stays visible while
        // the new request runs.
        error = null
        api.staffCourses()
            .onSuccess { data = it }
            .onFailure { error = it.userFacingMessage() }
    }

    // The subtitle joins only the non-blank parts of year and period. With annee "A" and periode
    // blank it reads "A". While data is null the subtitle is null too.
    NativePage(
        title = "Mes cours / Salles", onBack = onBack,
        subtitle = data?.let { listOf(it.annee, it.periode).filter { s -> s.isNotBlank() }.joinToString(" · ") },
    ) {
        // The notice's trailing lambda increments reload, which refetches the courses.
        error?.let { NativeNotice(it, true) { reload++ } }
        val d = data
        if (d == null) {
            // A loading placeholder appears only while there is neither data nor an error. After a
            // failed first load, only the notice is shown.
            if (error == null) NativeLoading(4)
        } else {
            NativeMetrics(
                listOf(
                    NativeMetric("Salles", d.stats.salles.toString(), Icons.Rounded.MeetingRoom, NativePalette.blue),
                    NativeMetric("Cours", d.stats.cours.toString(), Icons.Rounded.MenuBook, NativePalette.purple),
                    NativeMetric("Pondération totale", d.stats.ponderation.toString(), Icons.Rounded.BarChart, NativePalette.orange),
                    NativeMetric("Élèves", d.stats.eleves.toString(), Icons.Rounded.Groups, NativePalette.green),
                ),
            )
            // The empty notice and the empty loop together mean a year with no rooms shows just
            // the metrics and this message.
            if (d.salles.isEmpty()) NativeNotice("Aucun cours ne vous est attribué pour cette année.")
            for (room in d.salles) {
                // A blank room name falls back to the room code.
                NativeTitle(room.nom.ifBlank { room.code }, "${room.eleves} élèves")
                for (course in room.cours) {
                    // Every course card opens the same "Notes" module, whichever course was
                    // tapped.
                    NativeCard(onClick = { onOpenModule("Notes") }) {
                        StaffCourseContent(course)
                    }
                }
            }
        }
    }
}

// ---------------------------------------------------------------------
// PRÉSENCE
// ---------------------------------------------------------------------

@Composable
fun StaffPresenceScreen(onBack: () -> Unit) {
    val koin = getKoin()
    val api: EduApiClient = remember { koin.get() }
    val scope = rememberCoroutineScope()
    var data by remember { mutableStateOf<StaffPresenceResponse?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<String?>(null) }
    // busy drives the loading state of every action button, so it covers one request at a time.
    var busy by remember { mutableStateOf(false) }
    var motif by remember { mutableStateOf("") }
    // declaring opens the absence form. It is closed again only by a successful action.
    var declaring by remember { mutableStateOf(false) }
    var reload by remember { mutableStateOf(0) }

    LaunchedEffect(reload) {
        error = null
        api.staffPresence()
            .onSuccess { data = it }
            .onFailure { error = it.userFacingMessage() }
    }

    // Posts one attendance action and refreshes the screen. busy is set before the coroutine
    // starts so the buttons reflect the pending request at once. The previous info message is
    // cleared, but error is not: it clears only when a reload runs.
    fun action(kind: String) {
        busy = true
        info = null
        scope.launch {
            // The trimmed motif is sent with every kind of action, not only with an absence
            // declaration.
            api.staffPresenceAction(StaffPresenceRequest(action = kind, motif = motif.trim()))
                .onSuccess {
                    // A response with ok = false is a rejection rather than a transport failure.
                    // Its message is shown as an error, and the form and motif are kept.
                    if (it.ok) {
                        info = it.message
                        motif = ""
                        declaring = false
                        // After success, incrementing reload refetches the data so the buttons and
                        // history reflect the new state.
                        reload++
                    } else {
                        error = it.message
                    }
                }
                .onFailure { error = it.userFacingMessage() }
            // This runs after both the success and the failure branch, so the buttons never stay
            // in the loading state.
            busy = false
        }
    }

    NativePage("Ma présence", onBack) {
        error?.let { NativeNotice(it, true) { reload++ } }
        info?.let { NativeNotice(it) }
        val d = data
        when {
            d == null && error == null -> NativeLoading(4)
            // An error with no data shows only the notices above.
            d == null -> {}
            else -> {
                val today = d.aujourdhui
                NativeCard(accent = presenceColor(today?.statut.orEmpty())) {
                    PresenceTodayContent(today)
                }
                // Status comparison ignores case, so "Absent" also counts.
                val absent = today?.statut?.lowercase() == "absent"
                // You can leave once an arrival is recorded or the day is marked absent. A null
                // record, or no arrival and no absence, means the arrival must come first.
                val canExit = today != null && (today.arrivee.isNotBlank() || absent)
                when {
                    // The exit button appears only when an arrival exists, no exit is recorded
                    // yet, and the day is not an absence.
                    canExit && !today.sortie.isNotBlank() && !absent -> {
                        NativeButton("Marquer ma sortie", loading = busy, icon = Icons.AutoMirrored.Rounded.Logout,
                            onClick = { action("marquer_sortie") })
                    }
                    // No arrival yet: the screen offers arrival and, unless the form is already
                    // open, an absence declaration.
                    !canExit -> {
                        NativeButton("Marquer mon arrivée", loading = busy, icon = Icons.AutoMirrored.Rounded.Login,
                            onClick = { action("marquer_arrivee") })
                        if (!declaring) {
                            OutlinedButton(modifier = Modifier.fillMaxWidth(), onClick = { declaring = true }) {
                                Text("Déclarer une absence")
                            }
                        }
                    }
                    else -> {}
                }
                // The form is drawn whenever declaring is true, independently of the button branch
                // above.
                if (declaring) {
                    NativeFormSection("Déclarer une absence") {
                        Text("Fermé aujourd'hui ? Indiquez un motif pour signaler votre absence.")
                        NativeTextField(motif, { motif = it }, "Motif *")
                        // The button needs a non-blank motif. Whitespace-only text keeps it
                        // disabled, which matches the trim done before sending.
                        NativeButton("Déclarer l'absence", loading = busy, enabled = motif.isNotBlank(),
                            onClick = { action("declarer_absence") })
                    }
                }

                NativeTitle("Ce mois")
                NativeMetrics(listOf(
                    NativeMetric("Présences", d.stats.presents.toString(), Icons.Rounded.CheckCircle, NativePalette.green),
                    NativeMetric("Absences", d.stats.absents.toString(), Icons.Rounded.Cancel, NativePalette.pink),
                    NativeMetric("Retards", d.stats.retards.toString(), Icons.Rounded.Schedule, NativePalette.orange),
                ))

                NativeTitle("Historique (30 jours)")
                if (d.historique.isEmpty()) NativeNotice("Aucun pointage enregistré.")
                for (h in d.historique) {
                    // The subtitle joins only the parts that are present. A row with an arrival
                    // and no exit or motif reads "Arrivée <time>".
                    NativeListRow(
                        title = frDate(h.date),
                        subtitle = listOfNotNull(
                            h.arrivee.takeIf { s -> s.isNotBlank() }?.let { "Arrivée $it" },
                            h.sortie.takeIf { s -> s.isNotBlank() }?.let { "Sortie $it" },
                            h.motif.takeIf { s -> s.isNotBlank() },
                        ).joinToString(" · "),
                        icon = Icons.Rounded.Event,
                        tint = presenceColor(h.statut),
                        trailing = { StatusPill(presenceLabel(h.statut), presenceColor(h.statut)) },
                    )
                }
            }
        }
    }
}

// ---------------------------------------------------------------------
// SALAIRES & AVANCES
// ---------------------------------------------------------------------

@Composable
fun StaffSalariesScreen(onBack: () -> Unit) {
    val koin = getKoin()
    val api: EduApiClient = remember { koin.get() }
    var data by remember { mutableStateOf<StaffSalariesResponse?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableStateOf(0) }
    // The selected tab is held through rememberScreenState under a fixed key: 0 means salaries, 1
    // advances, and any other value bonuses.
    var tab by rememberScreenState("StaffPortalPages.tab") { 0 }

    LaunchedEffect(reload) {
        error = null
        api.staffSalaries()
            .onSuccess { data = it }
            .onFailure { error = it.userFacingMessage() }
    }

    // Salaries and advances in this screen are formatted with the single devise value from the
    // response.
    NativePage("Ma Comptabilité", onBack, subtitle = data?.annee) {
        error?.let { NativeNotice(it, true) { reload++ } }
        val d = data
        if (d == null) {
            if (error == null) NativeLoading(4)
        } else {
            val dev = d.devise
            NativeMetrics(listOf(
                NativeMetric("Salaires de l'année", money(d.totaux.salairesAnnee, dev), Icons.Rounded.Payments, NativePalette.green),
                NativeMetric("Primes", money(d.totaux.primesAnnee, dev), Icons.Rounded.CardGiftcard, NativePalette.purple),
                NativeMetric("Avances", money(d.totaux.avancesAnnee, dev), Icons.Rounded.RequestQuote, NativePalette.orange),
            ))

            // The last-salary card is drawn only when the response has a latest payslip.
            d.dernier?.let { last ->
                NativeCard(accent = NativePalette.blue) { StaffLastSalaryContent(last, dev) }
            }

            NativeSegments(listOf("Salaires", "Avances", "Primes"), tab, { tab = it })
            when (tab) {
                0 -> {
                    if (d.historique.isEmpty()) NativeNotice("Aucun bulletin de paie.")
                    for (line in d.historique) {
                        NativeCard { StaffSalaryContent(line, dev) }
                    }
                }
                1 -> {
                    if (d.avances.isEmpty()) NativeNotice("Aucune avance.")
                    for (a in d.avances) {
                        NativeListRow(
                            title = money(a.montant, dev),
                            subtitle = listOf(
                                frDate(a.date),
                                a.motif,
                                "Reste ${money(a.restant, dev)}",
                            ).filter { it.isNotBlank() }.joinToString(" · "),
                            icon = Icons.Rounded.RequestQuote,
                            tint = NativePalette.orange,
                            trailing = { StaffAdvanceContent(a) },
                        )
                    }
                }
                else -> {
                    if (d.primes.isEmpty()) NativeNotice("Aucune prime.")
                    for (p in d.primes) {
                        NativeListRow(
                            title = p.libelle.ifBlank { "Prime" },
                            subtitle = frDate(p.date),
                            icon = Icons.Rounded.CardGiftcard,
                            tint = NativePalette.purple,
                            trailing = { StaffBonusContent(p, dev) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Formats an amount with two decimals after a comma and the currency after a space. The integer
 * part is passed through nativeGrouped. The amount is rounded on its absolute value, and the sign
 * is added back from the raw amount.
 */
private fun money(amount: Double, devise: String): String {
    // Rounding happens once at cent level. For example, -1234.567 gives 123457 cents: units 1234
    // and fraction "57", with the result starting "-".
    val cents = kotlin.math.round(kotlin.math.abs(amount) * 100.0).toLong()
    val units = cents / 100L
    // padStart keeps two digits, so 5 cents becomes "05" rather than "5".
    val fraction = (cents % 100L).toString().padStart(2, '0')
    return (if (amount < 0) "-" else "") + nativeGrouped(units) + "," + fraction + " " + devise
}

/** Affiche une date « AAAA-MM-JJ » au format français JJ/MM/AAAA. */
private fun frDate(raw: String): String {
    // Only the first ten characters are parsed, so any trailing time part is ignored.
    val s = raw.take(10)
    val parts = s.split('-')
    // Input that does not split into three parts, or whose first part is not four characters long,
    // is returned whole. An empty string comes back unchanged.
    return if (parts.size == 3 && parts[0].length == 4) "${parts[2]}/${parts[1]}/${parts[0]}" else raw
}

/** Pastille arrondie teintée selon la couleur donnée. */
@Composable
private fun StatusPill(text: String, color: Color) {
    // clip comes before background so the tint takes the rounded shape. padding comes after
    // background so the spacing sits inside the tinted area.
    Text(
        text,
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(NativePalette.soft(color))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = NativePalette.ink(color),
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/** Couleur d'un statut de pointage. */
private fun presenceColor(statut: String): Color = when (statut.lowercase()) {
    "present", "présent" -> NativePalette.green
    "absent" -> NativePalette.pink
    "retard" -> NativePalette.orange
    else -> NativePalette.blue
}

/** Libellé FR d'un statut de pointage. */
private fun presenceLabel(statut: String): String = when (statut.lowercase()) {
    "present", "présent" -> "Présent"
    "absent" -> "Absent"
    "retard" -> "En retard"
    "" -> "Non pointé"
    else -> statut.replaceFirstChar { it.uppercase() }
}

/**
 * Draws the latest payslip: period, a large net amount, then gross, bonuses and deductions, all
 * formatted with the given currency.
 */
@Composable
private fun StaffLastSalaryContent(s: StaffSalary, cur: String) {
    Text(
        "Dernier salaire · ${s.periode}",
        color = NativePalette.muted,
        fontSize = 12.sp,
    )
    Text(
        money(s.net, cur),
        color = NativePalette.text,
        fontSize = 22.sp,
        fontWeight = FontWeight.Bold,
    )
    Text(
        "Brut ${money(s.brut, cur)} · Primes ${money(s.primes, cur)} · " +
            "Retenues ${money(s.retenues, cur)}",
        color = NativePalette.muted,
        fontSize = 12.sp,
    )
    // The status pill is only shown when a status is set; statuses starting with "pay" count as paid.
    if (s.statut.isNotBlank()) {
        StatusPill(
            s.statut.replaceFirstChar { it.uppercase() },
            if (s.statut.lowercase().startsWith("pay")) NativePalette.green else NativePalette.orange,
        )
    }
}

/** One course of a room: name, weighting, pupils assessed and the class average. */
@Composable
private fun StaffCourseContent(course: StaffCourse) {
    Text(course.nom.ifBlank { course.code }, color = NativePalette.text, fontWeight = FontWeight.Bold)
    Text("Pondération ${course.ponderation} · ${course.evalues}/${course.eleves} élèves évalués" +
        (if (course.moyenne.isNotBlank()) " · moyenne ${course.moyenne}" else ""), color = NativePalette.muted, fontSize = 12.sp)
    // progression is read as a percentage. For example, 50 fills half of the bar.
    LinearProgressIndicator(progress = { course.progression / 100f }, modifier = Modifier.fillMaxWidth(), color = NativePalette.blue)
}

/** Today's record: status, arrival and exit times. */
@Composable
private fun PresenceTodayContent(today: StaffPresenceLine?) {
    Text("Aujourd'hui", color = NativePalette.muted, fontSize = 12.sp)
    // A null record reads as blank, so it shows "Non pointé" in blue.
    StatusPill(presenceLabel(today?.statut.orEmpty()), presenceColor(today?.statut.orEmpty()))
    // Missing times, or a null record, show a dash instead of a time.
    Text(listOf("Arrivée ${today?.arrivee.orEmpty().ifBlank { "—" }}", "Sortie ${today?.sortie.orEmpty().ifBlank { "—" }}").joinToString(" · "),
        color = NativePalette.text, fontSize = 14.sp)
    // A non-blank motif implies today is non-null, so the !! holds when it is reached.
    if (!today?.motif.isNullOrBlank()) Text(today!!.motif, color = NativePalette.muted, fontSize = 12.sp)
}

/** One payslip: period, net amount, and gross, bonuses and deductions. */
@Composable
private fun StaffSalaryContent(line: StaffSalary, dev: String) {
    Text(line.periode, color = NativePalette.text, fontWeight = FontWeight.Bold)
    // Net pay uses the ink shade of green, which sets it apart from the muted breakdown below.
    Text(money(line.net, dev), color = NativePalette.ink(NativePalette.green), fontWeight = FontWeight.Bold)
    Text("Brut ${money(line.brut, dev)} · Primes ${money(line.primes, dev)} · Retenues ${money(line.retenues, dev)}", color = NativePalette.muted, fontSize = 12.sp)
}

/** Status of an advance: repaid when nothing remains. */
@Composable
private fun StaffAdvanceContent(a: StaffAdvance) =
    StatusPill(a.statut.ifBlank { if (a.restant > 0) "En cours" else "Remboursée" }, if (a.restant > 0) NativePalette.orange else NativePalette.green)

/** Amount of a bonus. */
@Composable
private fun StaffBonusContent(p: StaffBonus, dev: String) =
    Text(money(p.montant, dev), color = NativePalette.ink(NativePalette.purple), fontWeight = FontWeight.Bold)
