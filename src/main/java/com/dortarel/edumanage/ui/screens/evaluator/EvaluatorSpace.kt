/*
 * The evaluator space: the shell an external marker reaches after an evaluator sign-in (or with a
 * stored evaluator session). A stack of EvalNav destinations drives one screen at a time under a
 * top bar with a back arrow: home tiles, rooms, a room's courses, the entry sheet with its grade
 * assistant, reviews, team, progress, history and account. Each screen loads its data through
 * EvaluatorClient; leaving (logout or an expired session) hands back to the caller.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.EditNote
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Insights
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.TaskAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.network.EvaluatorClient
import com.dortarel.edumanage.data.network.EvaluatorCourse
import com.dortarel.edumanage.data.network.EvaluatorEvent
import com.dortarel.edumanage.data.network.EvaluatorMember
import com.dortarel.edumanage.data.network.EvaluatorProfile
import com.dortarel.edumanage.data.network.EvaluatorSheet
import com.dortarel.edumanage.data.network.EvaluatorStudent
import com.dortarel.edumanage.data.network.userFacingMessage
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.ui.native_.NativeButton
import com.dortarel.edumanage.ui.native_.NativeErrorView
import com.dortarel.edumanage.ui.native_.NativeLoading
import com.dortarel.edumanage.ui.native_.NativeLogoutButton
import com.dortarel.edumanage.ui.native_.NativeNotice
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.native_.NativeSearchField
import com.dortarel.edumanage.ui.native_.nativeRelativeTime
import com.dortarel.edumanage.ui.nav.PlatformBackHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.compose.getKoin

/** Adds a destination on top of the evaluator stack. */
internal fun evaluatorSpacePush(stack: SnapshotStateList<EvalNav>, dest: EvalNav) {
    stack.add(dest)
}

/** Goes back one destination; the home screen stays at the bottom. */
internal fun evaluatorSpacePop(stack: SnapshotStateList<EvalNav>) {
    if (stack.size > 1) stack.removeAt(stack.lastIndex)
}

/**
 * Hosts the whole evaluator space. Every screen is drawn inside one profile load, so if
 * client.me() fails, each destination shows the same error view with its retry button. The profile
 * is fetched under a constant key, so it is not reloaded when the user comes back to the home
 * screen: its counts stay as first loaded until the space is recomposed from scratch.
 */
@Composable
fun EvaluatorSpace(onLeave: () -> Unit) {
    val koin = getKoin()
    val client = remember { koin.get<EvaluatorClient>() }
    val prefs = remember { koin.get<AppPreferences>() }
    // The stack starts with Home and is only changed through push and pop, so it is never empty.
    // stack.last() below depends on that.
    val stack = remember { mutableStateListOf<EvalNav>(EvalNav.Home) }
    // Both callbacks are built once over the same stack, so every screen pushes onto and pops from
    // the one list that drives the title and content.
    val push = remember { EvalStackPush(stack) }
    val back = remember { EvalStackPop(stack) }
    val scope = rememberCoroutineScope()
    // An expired session (401) clears the evaluator token: the space is left at once.
    val revision by prefs.sessionRevision.collectAsState()
    // The effect runs again each time sessionRevision changes, and also on first composition. If
    // the evaluator flag is already gone when the space opens, onLeave is called right away.
    LaunchedEffect(revision) { if (!prefs.isEvaluator) onLeave() }
    // The system back gesture is handled here only while something sits above Home. On the home
    // screen it falls through to whatever handles back outside the space.
    PlatformBackHandler(stack.size > 1, back)
    // The top of the stack decides both the title and the content. Reading the snapshot list here
    // makes each push or pop recompose the screen.
    val nav = stack.last()
    // This when is used as a value and has no else branch, so every EvalNav destination must have
    // a title branch here for the code to compile.
    val title = when (nav) {
        EvalNav.Home -> prefs.evaluatorName ?: "Espace évaluateur"
        EvalNav.Rooms -> "Saisie des notes"
        EvalNav.History -> "Historique"
        EvalNav.Progress -> "Progression"
        EvalNav.Team -> "Équipe"
        EvalNav.Reviews -> "Vérifications"
        EvalNav.Account -> "Mon compte"
        is EvalNav.Room -> nav.room.room
        is EvalNav.Sheet -> nav.course.name
        is EvalNav.ProgressRoom -> nav.room
    }
    Column(Modifier.fillMaxSize().background(NativePalette.background).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // The back arrow appears under the same condition as the back handler, so on the home
            // screen neither control can pop Home.
            if (stack.size > 1) {
                IconButton(onClick = back) {
                    Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Retour", tint = NativePalette.text)
                }
            }
            Text(title, Modifier.padding(horizontal = 8.dp), color = NativePalette.text, fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        }
        // The key is Unit, so the profile is loaded once and again only through Réessayer. Each
        // screen reads approval, counts, mission and the supervisor flag from this one profile.
        Loaded(Unit, { client.me() }) { profile ->
            Box(Modifier.fillMaxSize()) {
                when (nav) {
                    EvalNav.Home -> EvaluatorHome(profile, push, prefs.evaluatorName.orEmpty())
                    EvalNav.Rooms -> {
                        // The query is remembered inside this branch. Opening a room takes the
                        // branch out of composition, so the search text is empty again after going
                        // back.
                        val query = remember { mutableStateOf("") }
                        // Pushing a Room also drops this Loaded from composition, so the room list
                        // is fetched again on return. The click callback and the query build the
                        // list content, which is then drawn with the fetched data.
                        Loaded(nav, { client.rooms() }) { RoomsListContent({ push(EvalNav.Room(it)) }, query)(it) }
                    }
                    is EvalNav.Room -> {
                        // The Sheet destination carries the chosen course together with the room
                        // label, which is reused for the title.
                        val onCourse: (EvaluatorCourse) -> Unit = { push(EvalNav.Sheet(it, nav.room.room)) }
                        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            // The courses come from the Room destination itself, with no network
                            // call. Each row is built from the course list, the profile and the
                            // callback, then drawn with this item scope and the row's index.
                            items(nav.room.courses.size) { RoomScreenCourseItem(nav.room.courses, profile, onCourse)(this, it) }
                        }
                    }
                    is EvalNav.Sheet -> SheetScreen(client, nav.course, scope)
                    EvalNav.Reviews -> {
                        // Bumping this counter changes the Loaded key, which clears the previous
                        // result and fetches the reviews again. ReviewsScreen gets the counter so
                        // its actions can trigger that refresh.
                        val reload = remember { mutableStateOf(0) }
                        Loaded(reload.value, { client.reviews() }) { ReviewsScreen(it, profile, client, scope, reload) }
                    }
                    EvalNav.Team -> TeamScreen(client, scope)
                    // This screen calls client.rooms() on its own, like the Rooms screen, and
                    // reads each room's entered and total counts for its ring.
                    EvalNav.Progress -> Loaded(nav, { client.rooms() }) { data ->
                        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            itemsIndexed(data.rooms) { _, room ->
                                ProgressRow(room.room, "${room.students} élèves", room.entered, room.total, NativePalette.cyan, Icons.Rounded.Insights) {
                                    // ProgressRoom holds only the room name. That name is both the
                                    // title and the argument passed to client.progress.
                                    push(EvalNav.ProgressRoom(room.room))
                                }
                            }
                        }
                    }
                    is EvalNav.ProgressRoom -> Loaded(nav, { client.progress(nav.room) }) { detail ->
                        val onlyMissing = remember { mutableStateOf(false) }
                        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            item { ProgressRoomItem(onlyMissing)(this) }
                            // When the toggle from ProgressRoomItem is on, only pupils with
                            // entered < total are kept. For example, 3 of 5 stays in the list,
                            // while 5 of 5 is hidden. When the toggle is off, every pupil is
                            // listed.
                            itemsIndexed(detail.students.filter { !onlyMissing.value || it.entered < it.total }) { _, pupil ->
                                ProgressRow(
                                    pupil.name,
                                    if (pupil.missing.isEmpty()) "Complet" else "Manque : " + pupil.missing.joinToString(", "),
                                    pupil.entered, pupil.total, NativePalette.blue, Icons.Rounded.Person,
                                )
                            }
                        }
                    }
                    // The history is fetched each time this destination becomes the top of the
                    // stack.
                    EvalNav.History -> Loaded(nav, { client.history() }) { HistoryList(it) }
                    // The account screen receives onLeave so that logging out leaves the space in
                    // the same way an expired session does.
                    EvalNav.Account -> AccountScreen(client, scope, prefs.evaluatorName.orEmpty(), onLeave)
                }
            }
        }
    }
}

/** Loads once per key (and on "Réessayer"), then draws the content or the error. */
@Composable
private fun <T> Loaded(key: Any?, fetch: suspend () -> Result<T>, content: @Composable (T) -> Unit) {
    // The retry counter is remembered without a key, so it survives key changes. Only result is
    // reset when the key changes.
    var retry by remember { mutableIntStateOf(0) }
    // A new key brings back a null result, so the loading view shows while the new fetch runs.
    var result by remember(key) { mutableStateOf<Result<T>?>(null) }
    // Only key and retry restart the load. A new fetch lambda on recomposition does not start
    // another request, and a change of key cancels the fetch still running for the old key.
    LaunchedEffect(key, retry) { result = fetch() }
    val current = result
    when {
        current == null -> Column(Modifier.padding(16.dp)) { NativeLoading() }
        // getOrThrow cannot throw here, because this branch is reached only when isSuccess is
        // true.
        current.isSuccess -> content(current.getOrThrow())
        else -> Column(Modifier.padding(16.dp)) {
            // Retry clears the result first, so the spinner shows, and then bumps the counter to
            // relaunch the effect. The exception is never null in this branch because the result
            // is a failure.
            NativeErrorView(current.exceptionOrNull()!!.userFacingMessage()) { result = null; retry++ }
        }
    }
}

/**
 * Shows the approval notice, the overall progress ring and one tile for each section. Each tile
 * pushes its destination onto the stack.
 */
@Composable
private fun EvaluatorHome(profile: EvaluatorProfile, push: (EvalNav) -> Unit, name: String) {
    val counts = profile.counts
    // listOfNotNull drops the null that stands in for the team tile, so non-supervisors get five
    // tiles and supervisors get six.
    val tiles = listOfNotNull(
        Tile("Saisie des notes", "${counts.entered}/${counts.total} notes saisies", Icons.Rounded.EditNote, NativePalette.blue, 0) { push(EvalNav.Rooms) },
        Tile("Vérifications", "Consignes de la direction", Icons.Rounded.TaskAlt, NativePalette.orange, counts.openReviews) { push(EvalNav.Reviews) },
        if (profile.supervisor) Tile("Équipe", "Membres et sessions", Icons.Rounded.Groups, NativePalette.purple, counts.pendingSessions) { push(EvalNav.Team) } else null,
        Tile("Progression", "Avancement par classe", Icons.Rounded.Insights, NativePalette.cyan, 0) { push(EvalNav.Progress) },
        Tile("Historique", "Vos dernières actions", Icons.Rounded.History, NativePalette.green, 0) { push(EvalNav.History) },
        Tile("Mon compte", name, Icons.Rounded.AccountCircle, NativePalette.pink, 0) { push(EvalNav.Account) },
    )
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // An unapproved account still sees every tile. The notice only adds a warning above them.
        if (!profile.approved) item { NativeNotice("Votre compte attend l'approbation de la direction.", warning = true) }
        // The ring uses the same entered/total counts as the Saisie des notes tile. The subtitle
        // depends only on whether the mission is an exam.
        item { ProgressRow("Progression globale", if (profile.mission.exam) "Mission d'examen" else "Mission de saisie", counts.entered, counts.total, NativePalette.green, Icons.Rounded.Insights) }
        itemsIndexed(tiles) { _, tile ->
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(NativePalette.surface)
                    .clickable(onClick = tile.onClick).padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The circle background and the icon tint both come from the tile's one colour,
                // through the palette's soft and ink variants.
                Box(Modifier.size(42.dp).clip(CircleShape).background(NativePalette.soft(tile.color)), contentAlignment = Alignment.Center) {
                    Icon(tile.icon, contentDescription = null, tint = NativePalette.ink(tile.color))
                }
                Column(Modifier.weight(1f)) {
                    Text(tile.title, color = NativePalette.text, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                    Text(tile.subtitle, color = NativePalette.muted, fontSize = 12.sp)
                }
                // Tiles built with a badge of 0 never show a counter. Only open reviews and
                // pending sessions can produce a pill.
                if (tile.badge > 0) {
                    Text(
                        "${tile.badge}",
                        Modifier.clip(RoundedCornerShape(50)).background(NativePalette.pink).padding(horizontal = 8.dp, vertical = 2.dp),
                        color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

/** A row with a progress ring, a title and a subtitle; tappable when onClick is given. */
@Composable
internal fun ProgressRow(
    title: String,
    subtitle: String,
    done: Int,
    total: Int,
    color: Color,
    icon: ImageVector,
    onClick: (() -> Unit)? = null,
) {
    // The row is clipped before the background and the click, so the ripple follows the rounded
    // corners. Padding comes after clickable, so the whole row, padding included, reacts to a tap.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(NativePalette.surface)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // done and total are passed to the ring unchanged, so any handling of a zero total belongs
        // to ProgressRing.
        ProgressRing(done, total, color)
        Column(Modifier.weight(1f)) {
            Text(title, color = NativePalette.text, fontWeight = FontWeight.SemiBold, fontSize = 15.sp, maxLines = 1)
            Text(subtitle, color = NativePalette.muted, fontSize = 12.sp)
        }
        Icon(icon, contentDescription = null, tint = NativePalette.ink(color))
    }
}

/**
 * A thin pass-through to NativeSearchField that keeps the evaluator screens on one search field
 * style.
 */
@Composable
internal fun SearchBox(value: String, onValueChange: (String) -> Unit, placeholder: String) =
    NativeSearchField(value, onValueChange, placeholder)

/**
 * The closed-entry warning is shared across screens so the same wording is used wherever a sheet
 * is locked.
 */
@Composable
internal fun EntryClosedNotice() =
    NativeNotice("La saisie est fermée : les notes peuvent être consultées mais plus modifiées.", warning = true)

@Composable
internal fun EmptyRoomsNotice() = NativeNotice("Aucune classe ne correspond.")

/**
 * Fills the available space and centres an icon, a title and a line of text. It is used for empty
 * states such as an empty history.
 */
@Composable
internal fun CenterMessage(icon: ImageVector, title: String, text: String) {
    Column(Modifier.fillMaxSize().padding(32.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(icon, contentDescription = null, tint = NativePalette.muted, modifier = Modifier.size(48.dp))
        Text(title, color = NativePalette.text, fontWeight = FontWeight.Bold, fontSize = 16.sp, modifier = Modifier.padding(top = 12.dp))
        Text(text, color = NativePalette.muted, fontSize = 13.sp)
    }
}

// ── Feuille de saisie ─────────────────────────────────────────────────

@Composable
private fun SheetScreen(client: EvaluatorClient, course: EvaluatorCourse, scope: CoroutineScope) {
    // Holds the text typed for each student, keyed by student id. Students with no saved grade
    // have no entry until something is typed.
    val values = remember { mutableStateMapOf<Int, String>() }
    // The list state is shared with the header, so picking a student in the grade assistant can
    // scroll the sheet to that row.
    val listState = rememberLazyListState()
    val message = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    val askReason = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val reason = remember { mutableStateOf("") }
    // After a save, bumping this counter reloads the sheet and rebuilds the typed values from the
    // server's grades.
    val reload = remember { mutableStateOf(0) }
    // The fetch clears and refills values on every successful load, reloads included, so any
    // unsaved typing is replaced by the saved grades.
    Loaded(reload.value, {
        // The typed grades start from the saved ones.
        client.sheet(course.id).onSuccess { sheet ->
            values.clear()
            // Only students with a saved note get a value, formatted by formatGrade. Those without
            // one keep an empty field.
            sheet.students.forEach { s -> s.note?.let { values[s.id] = formatGrade(it) } }
        }
    }) { sheet ->
        SheetScreenContent(values, listState, scope, message, client, course, askReason, saving, reason, reload)(sheet)
    }
}

/**
 * Shows the course line, the closed-entry warning when needed, and the grade assistant, whose
 * selections scroll the sheet list.
 */
@Composable
internal fun SheetHeader(report: AssistantReport, sheet: EvaluatorSheet, scope: CoroutineScope, listState: LazyListState) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Blank parts are dropped before joining. With a blank period, for example, the line shows
        // only the room and the "sur" part, joined by a single separator.
        Text(
            listOf(sheet.course.room, sheet.course.period, "sur ${formatGrade(sheet.course.max)}").filter { it.isNotBlank() }.joinToString(" · "),
            color = NativePalette.muted, fontSize = 13.sp,
        )
        // The notice only informs here. Whether grades can still be edited is handled elsewhere.
        if (!sheet.entryOpen) EntryClosedNotice()
        // The selected id is mapped to its position in sheet.students. An id that is not found
        // gives -1 and is ignored. The scroll runs in the passed scope because onSelect itself
        // cannot suspend.
        GradeAssistantPanel(report, onSelect = { id ->
            val index = sheet.students.indexOfFirst { it.id == id }
            if (index >= 0) scope.launch { scrollToSheetItem(listState, index) }
        })
    }
}

/**
 * Shows the latest save message, read as a pair of text and error flag, above the student and
 * grade column labels.
 */
@Composable
internal fun SheetColumnHeader(sheet: EvaluatorSheet, message: MutableState<Pair<String, Boolean>?>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        message.value?.let { (text, error) -> NativeNotice(text, error) }
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
            // The count includes every student on the sheet, whether or not a grade has been
            // typed.
            Text("Élève (${sheet.students.size})", Modifier.weight(1f), color = NativePalette.muted, fontSize = 12.sp)
            Text("Note", color = NativePalette.muted, fontSize = 12.sp)
        }
    }
}

/**
 * Draws one student row by building SheetItemContent from the list, the typed values and the
 * sheet, then calling it with this item scope and the row index.
 */
@Composable
internal fun LazyItemScope.SheetStudentRow(
    index: Int,
    student: EvaluatorStudent,
    students: List<EvaluatorStudent>,
    values: SnapshotStateMap<Int, String>,
    sheet: EvaluatorSheet,
) = SheetItemContent(students, values, sheet)(this, index)

/**
 * Confirms the correction dialog, closing it first and then saving the listed changes along with
 * the typed reason.
 */
@Composable
internal fun ReasonConfirmButton(
    changes: List<EvaluatorStudent>,
    sheet: EvaluatorSheet,
    scope: CoroutineScope,
    reason: MutableState<String>,
    askReason: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    message: MutableState<Pair<String, Boolean>?>,
    reload: MutableState<Int>,
    client: EvaluatorClient,
    course: EvaluatorCourse,
    values: SnapshotStateMap<Int, String>,
) {
    // The dialog is closed before save starts, and the button stays disabled until the reason
    // holds a non-blank character.
    TextButton(
        onClick = {
            askReason.value = false
            save(changes, sheet, scope, values, saving, message, client, course, reason, reload)
        },
        enabled = reason.value.isNotBlank(),
    ) { Text("Enregistrer", fontWeight = FontWeight.Bold) }
}

@Composable
internal fun ReasonDismissButton(askReason: MutableState<Boolean>) {
    // Cancelling only closes the dialog. The reason text is kept, so reopening the dialog shows
    // what was typed.
    TextButton(onClick = { askReason.value = false }) { Text("Annuler") }
}

@Composable
internal fun ReasonDialogTitle() = Text("Motif de la correction")

@Composable
internal fun ReasonDialogText(report: AssistantReport, reason: MutableState<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The count comes from the assistant report and tells how many already saved grades the
        // save will overwrite.
        Text("${report.corrections} note(s) déjà enregistrée(s) vont être corrigées. Indiquez le motif.")
        OutlinedTextField(reason.value, { reason.value = it }, Modifier.fillMaxWidth(), placeholder = { Text("Motif") })
    }
}

// ── Équipe ─────────────────────────────────────────────────────────────

/** Sends a decision on a member's session, then shows its outcome and reloads the team. */
internal fun teamDecide(
    scope: CoroutineScope,
    client: EvaluatorClient,
    feedback: MutableState<Pair<String, Boolean>?>,
    reload: MutableState<Int>,
    operation: String,
    session: Int?,
    name: String,
) {
    // Without a session id nothing is sent, and no feedback is shown.
    if (session == null) return
    scope.launch {
        // The feedback is set from the outcome before the reload is triggered. The team is
        // reloaded after both success and failure.
        client.decide(operation, session)
            .onSuccess { feedback.value = "$name : décision enregistrée." to false }
            .onFailure { feedback.value = it.userFacingMessage() to true }
        reload.value += 1
    }
}

/**
 * Shows pending members first, then the team details, then the remaining members. Decisions go
 * through teamDecide, which uses the shared feedback and reload states.
 */
@Composable
private fun TeamScreen(client: EvaluatorClient, scope: CoroutineScope) {
    // The feedback is remembered outside Loaded, so the decision message stays visible after the
    // reload it triggers.
    val feedback = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    val reload = remember { mutableStateOf(0) }
    Loaded(reload.value, { client.team() }) { team ->
        val pending = team.members.filter { it.state == "pending" }
        val members: List<EvaluatorMember> = team.members.filter { it.state != "pending" }
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The notice is the first item when present, so the latest decision outcome shows
            // above the pending requests.
            feedback.value?.let { (text, error) -> item { TeamNotice(text, error)(this) } }
            items(pending.size) { TeamMemberItemContent(pending, scope, client, feedback, reload)(this, it) }
            item { TeamDetailsItem(team) }
            items(members.size) { TeamMemberItem(members, scope, client, feedback, reload)(this, it) }
        }
    }
}

// ── Historique et compte ──────────────────────────────────────────────

@Composable
private fun HistoryList(events: List<EvaluatorEvent>) {
    // An empty history shows a centred message, and the early return skips building the list.
    if (events.isEmpty()) {
        CenterMessage(Icons.Rounded.History, "Aucune action", "Vos saisies et corrections apparaîtront ici.")
        return
    }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        itemsIndexed(events) { _, event ->
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(NativePalette.surface).padding(12.dp)) {
                Text(event.label, color = NativePalette.text, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                // The detail line is omitted when it is blank, so such events show only a label
                // and a time.
                if (event.detail.isNotBlank()) Text(event.detail, color = NativePalette.muted, fontSize = 12.sp)
                // The timestamp is shown relative to the present moment through
                // nativeRelativeTime.
                Text(nativeRelativeTime(event.at), color = NativePalette.muted, fontSize = 11.sp)
            }
        }
    }
}

/**
 * Lets the evaluator change their password and log out. The typed fields are remembered in this
 * destination, so they are empty again after leaving and coming back.
 */
@Composable
private fun AccountScreen(client: EvaluatorClient, scope: CoroutineScope, name: String, onLeave: () -> Unit) {
    val pass = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val message = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    val busy = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(name, color = NativePalette.text, fontWeight = FontWeight.Bold, fontSize = 17.sp)
        message.value?.let { (text, error) -> NativeNotice(text, error) }
        OutlinedTextField(pass.value, { pass.value = it }, Modifier.fillMaxWidth(), label = { Text("Nouveau mot de passe") },
            visualTransformation = PasswordVisualTransformation(), singleLine = true)
        OutlinedTextField(confirm.value, { confirm.value = it }, Modifier.fillMaxWidth(), label = { Text("Confirmation") },
            visualTransformation = PasswordVisualTransformation(), singleLine = true)
        NativeButton("Changer le mot de passe", {
            // busy is set before the coroutine starts, so the button shows its loading state from
            // the first frame after the tap.
            busy.value = true
            scope.launch { accountScreenChangePassword(client, pass, confirm, message, busy) }
        }, enabled = pass.value.isNotBlank() && confirm.value.isNotBlank(), loading = busy.value)
        // Logout runs in the space's scope and is handed onLeave, so the space is exited through
        // the same callback used when a session expires.
        NativeLogoutButton { scope.launch { evaluatorSpaceLogout(client, onLeave) } }
    }
}
