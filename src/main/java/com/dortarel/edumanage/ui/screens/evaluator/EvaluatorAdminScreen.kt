/*
 * The evaluator administration space: a shell that keeps the current AdminNav and draws its page
 * in an AnimatedContent, the home with the overview's counts and one entry per page, and the
 * pages and small pieces the page contents call (cards, pills, dialogs, toast, load state).
 */
package com.dortarel.edumanage.ui.screens.evaluator

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Insights
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.ManageAccounts
import androidx.compose.material.icons.rounded.VerifiedUser
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.EvaAccount
import com.dortarel.edumanage.data.network.EvaActionResult
import com.dortarel.edumanage.data.network.EvaClassProgress
import com.dortarel.edumanage.data.network.EvaCourseProgress
import com.dortarel.edumanage.data.network.EvaEvent
import com.dortarel.edumanage.data.network.EvaLink
import com.dortarel.edumanage.data.network.EvaPending
import com.dortarel.edumanage.data.network.EvaPupil
import com.dortarel.edumanage.data.network.EvaReview
import com.dortarel.edumanage.data.network.EvaTeam
import com.dortarel.edumanage.data.network.EvaTeamRef
import com.dortarel.edumanage.data.network.EvaTeams
import com.dortarel.edumanage.data.network.evaAccounts
import com.dortarel.edumanage.data.network.evaApprovals
import com.dortarel.edumanage.data.network.evaJournal
import com.dortarel.edumanage.data.network.evaLinks
import com.dortarel.edumanage.data.network.evaOversight
import com.dortarel.edumanage.data.network.evaOverview
import com.dortarel.edumanage.data.network.evaTeams
import com.dortarel.edumanage.data.network.userFacingMessage
import com.dortarel.edumanage.ui.native_.NativeCard
import com.dortarel.edumanage.ui.native_.NativeChip
import com.dortarel.edumanage.ui.native_.NativeErrorView
import com.dortarel.edumanage.ui.native_.NativeLoading
import com.dortarel.edumanage.ui.native_.NativeNotice
import com.dortarel.edumanage.ui.native_.NativePage
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.native_.homeReveal
import com.dortarel.edumanage.ui.nav.PlatformBackHandler
import org.koin.compose.getKoin

/** The shell: Home, or one page over it; going back returns home and reloads its counts. */
@Composable
fun EvaluatorAdminScreen(onBack: () -> Unit, onOpenWeb: (String, String) -> Unit, onOpenModule: (String) -> Unit) {
    // The API client is looked up once and remembered for the life of this composition.
    val koin = getKoin()
    val api = remember { koin.get<EduApiClient>() }
    // The shell always opens on Home.
    val nav = remember { mutableStateOf(AdminNav.Home) }
    // Passed to AdminHome as a fetch key, so each increment from back refetches the overview
    // counts.
    val refreshKey = remember { mutableIntStateOf(0) }
    // Holds the last action result handed to the pages' secret callback; the dialog at the end
    // shows it while it carries a credential or a link.
    val secret = remember { mutableStateOf<EvaActionResult?>(null) }
    // Shared by system back and each page's back arrow: returns to Home and bumps refreshKey, so
    // the counts reflect whatever the page changed.
    val back: () -> Unit = { nav.value = AdminNav.Home; refreshKey.intValue++ }
    // Intercepts system back only away from Home; on Home it reaches onBack's owner outside the
    // shell.
    PlatformBackHandler(nav.value != AdminNav.Home, back)
    // A deeper page slides in from the right, the way back slides from the left.
    AnimatedContent(nav.value, transitionSpec = {
        val dir = if (targetState.depth >= initialState.depth) 1 else -1
        slideInHorizontally { it * dir } togetherWith slideOutHorizontally { -it * dir }
    }, label = "admin") { page ->
        AdminPageContent(page, api, onBack, nav, onOpenWeb, onOpenModule, back, refreshKey, secret)
    }
    // A password or link is shown once, until closed.
    secret.value?.takeIf { it.credential != null || it.link != null }?.let { res ->
        AlertDialog(
            onDismissRequest = { secret.value = null },
            confirmButton = { TextButton({ secret.value = null }) { Text("Fermer") } },
            title = { Text(res.message.ifBlank { "Accès" }) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The credential shows as "username / password" in bold, above the link when
                    // both are present.
                    res.credential?.let { Text("${it.username} / ${it.password}", fontWeight = FontWeight.Bold) }
                    res.link?.let { Text(it.url, fontWeight = FontWeight.Bold) }
                }
            },
        )
    }
}

/**
 * Fetches the overview, keyed on the shell's refreshKey, and lists one card per destination.
 * Tapping a card moves the shell through setNav, or runs the entry's action when it has no page.
 */
@Composable
internal fun AdminHome(
    api: EduApiClient,
    refreshKey: Int,
    onBack: () -> Unit,
    setNav: (AdminNav) -> Unit,
    onOpenWeb: (String, String) -> Unit,
    onOpenModule: (String) -> Unit,
) {
    // Refetched on first show, when refreshKey changes and when Retry bumps this page's own reload
    // count.
    val page = rememberPage(api, refreshKey) { api.evaOverview() }
    NativePage("Évaluateurs", onBack, scrollable = false) {
        // A failed overview shows the error view, whose retry increments the reload count and
        // restarts the fetch.
        Loaded(page.load.value, { page.reload.intValue++ }) { data ->
            val c = data.counts
            // Only the approvals and journal entries pass a count as badge: pending requests and
            // alerts. The links entry falls back to "Liens personnels" when the public link is
            // blank.
            val destinations = listOf(
                Destination(AdminNav.Approvals, "Approbations", "${c.pending} en attente", Icons.Rounded.VerifiedUser, NativePalette.orange, c.pending),
                Destination(AdminNav.Teams, "Commissions", "${c.teams} commissions · ${c.missions} missions", Icons.Rounded.Groups, NativePalette.purple),
                Destination(AdminNav.Accounts, "Comptes", "${c.accounts} comptes · ${c.supervisors} superviseurs", Icons.Rounded.ManageAccounts, NativePalette.blue),
                Destination(AdminNav.Links, "Liens d’accès", data.publicLink.ifBlank { "Liens personnels" }, Icons.Rounded.Link, NativePalette.cyan),
                Destination(AdminNav.Oversight, "Suivi", "${c.reviewsOpen} vérifications ouvertes · ${c.reviewsSubmitted} soumises", Icons.Rounded.Insights, NativePalette.green),
                Destination(AdminNav.Journal, "Journal", "${c.alerts} alertes", Icons.Rounded.History, NativePalette.pink, c.alerts),
            )
            LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The index goes to AdminCard so each card's reveal follows its list position.
                items(destinations.size) { i ->
                    val d = destinations[i]
                    // setNav returns Unit, which is not null, so the action runs only when the
                    // entry has no nav.
                    AdminCard(i, onClick = { d.nav?.let(setNav) ?: d.action?.invoke() }) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            Icon(d.icon, null, tint = NativePalette.ink(d.color))
                            Column(Modifier.weight(1f)) {
                                Text(d.title, color = NativePalette.text, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                                Text(d.text, color = NativePalette.muted, fontSize = 12.sp)
                            }
                            // Shown only for a positive count, white on pink.
                            if (d.badge > 0) Badge("${d.badge}", Color.White, NativePalette.pink)
                        }
                    }
                }
            }
        }
    }
}

/** What each page holds: its toast, its load result, a reload count, and a runner whose success reloads. */
internal class PageState<T>(val api: EduApiClient, scope: kotlinx.coroutines.CoroutineScope) {
    /**
     * Text and whether it is an error; null hides the toast.
     */
    val toast = mutableStateOf<Pair<String, Boolean>?>(null)
    /**
     * Null until the first fetch returns, which Loaded shows as the loading state.
     */
    val load = mutableStateOf<Result<T>?>(null)
    /**
     * Any increment restarts the fetch effect in rememberPage.
     */
    val reload = mutableIntStateOf(0)
    /**
     * Every action result becomes the toast; only a success bumps reload, so after a failure the
     * page keeps its current data.
     */
    val runner = Runner(api, scope) { text, error -> toast.value = text to error; if (!error) reload.intValue++ }
}

@Composable
internal fun <T> rememberPage(api: EduApiClient, key: Any? = null, fetch: suspend () -> Result<T>): PageState<T> {
    // The page is remembered without keys, so its toast, load and runner survive key changes; only
    // the fetch effect restarts.
    val scope = rememberCoroutineScope()
    val page = remember { PageState<T>(api, scope) }
    // Load is not cleared before fetching, so the previous result stays on screen until the new
    // one arrives. A change of key, such as the oversight room or the journal filter, also
    // refetches.
    LaunchedEffect(page.reload.intValue, key) { page.load.value = fetch() }
    return page
}

/**
 * Non-scrollable page with an optional add icon in its bar; the toast sits above the loaded
 * content, and the error view's retry reloads the page.
 */
@Composable
internal fun <T> AdminPage(title: String, back: () -> Unit, page: PageState<T>, onAdd: (() -> Unit)? = null, content: @Composable (T) -> Unit) {
    NativePage(title, back, scrollable = false, action = {
        onAdd?.let { IconButton(it) { Icon(Icons.Rounded.Add, "Ajouter", tint = NativePalette.text) } }
    }) {
        // Tapping the toast clears it.
        Toast(page.toast.value) { page.toast.value = null }
        Loaded(page.load.value, { page.reload.intValue++ }, content)
    }
}

@Composable
internal fun ApprovalsPage(api: EduApiClient, back: () -> Unit) {
    val page = rememberPage(api) { api.evaApprovals() }
    // The content gets the page runner, so its actions set the toast and reload on success.
    AdminPage("Approbations", back, page) { ApprovalsPageContent(page.runner).invoke(it, currentComposer, 0) }
}

@Composable
internal fun TeamsPage(api: EduApiClient, back: () -> Unit) {
    val page = rememberPage(api) { api.evaTeams() }
    // The team waiting for confirmation; the dialog is drawn outside AdminPage, so it also shows
    // over a loading or error state.
    val confirmRevoke = remember { mutableStateOf<EvaTeam?>(null) }
    val creating = remember { mutableStateOf(false) }
    // The add button only raises creating; TeamsPageContent reads that flag and owns the form.
    AdminPage("Commissions", back, page, { creating.value = true }) { TeamsPageContent(page.runner, confirmRevoke, creating)(it) }
    confirmRevoke.value?.let { team ->
        Confirm("Révoquer ${team.name} ?", "Ses évaluateurs ne pourront plus se connecter.", "Révoquer", true, { confirmRevoke.value = null }) {
            // Cleared first, so the dialog closes before the request starts; the runner then shows
            // its toast and reloads on success.
            confirmRevoke.value = null
            page.runner.run("team_revoke", mapOf("team" to team.id))
        }
    }
}

@Composable
internal fun AccountsPage(api: EduApiClient, back: () -> Unit, withSecret: (EvaActionResult) -> Unit) {
    // Search text, filter, selected account and the create flag are remembered here, outside the
    // content lambda, so they persist when the page reloads after an action.
    val page = rememberPage(api) { api.evaAccounts() }
    val query = remember { mutableStateOf("") }
    val filter = remember { mutableStateOf("all") }
    val selected = remember { mutableStateOf<EvaAccount?>(null) }
    val creating = remember { mutableStateOf(false) }
    AdminPage("Comptes", back, page, { creating.value = true }) { AccountsTab(it, page.runner, withSecret, query, filter, selected, creating) }
}

@Composable
internal fun LinksPage(api: EduApiClient, back: () -> Unit, onSecret: (EvaActionResult) -> Unit) {
    // Draws its own NativePage instead of AdminPage and hands toast, load, reload and runner to
    // LinksPageContent separately; onSecret passes issued links up to the shell's dialog.
    val page = rememberPage(api) { api.evaLinks() }
    // The link and the action name the user asked to confirm.
    val confirm = remember { mutableStateOf<Pair<EvaLink, String>?>(null) }
    NativePage("Liens d’accès", back, scrollable = false) {
        LinksPageContent(page.toast, page.load, page.reload, page.runner, onSecret, confirm)
    }
    confirm.value?.let { (link, action) ->
        val revoke = action == "link_revoke"
        Confirm(if (revoke) "Révoquer le lien de ${link.name} ?" else "Supprimer le lien de ${link.name} ?",
            if (revoke) "Ses appareils ne pourront plus se connecter." else "Le lien disparaît de la liste.",
            if (revoke) "Révoquer" else "Supprimer", true, { confirm.value = null }) {
            confirm.value = null
            // Sent with the link's id; on success the runner reloads the list.
            page.runner.run(action, mapOf("link" to link.id))
        }
    }
}

@Composable
internal fun OversightPage(api: EduApiClient, back: () -> Unit) {
    // Null shows the class list; a room name shows that class's detail.
    val room = remember { mutableStateOf<String?>(null) }
    // The room is a fetch key, so setting or clearing it refetches; a null room is sent as an
    // empty string.
    val page = rememberPage(api, room.value) { api.evaOversight(room = room.value.orEmpty()) }
    // With a room open, the title is the room and the back arrow only clears the room; a second
    // back leaves the page.
    AdminPage(room.value ?: "Suivi", if (room.value != null) ({ room.value = null }) else back, page) { data ->
        LazyColumn(contentPadding = PaddingValues(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            val detail = data.detail
            // Both conditions are needed: just after a room is chosen, the previous class-list
            // result is still loaded with no detail, and the class list keeps showing until the
            // room's data arrives.
            if (detail != null && room.value != null) {
                items(detail.courses.size) { OversightCourseItem(detail.courses)(this, it) }
                items(detail.students.size) { OversightPupilItem(detail.students, detail)(this, it) }
            } else {
                items(data.classes.size) { OversightProgressItem(data.classes, room)(this, it) }
            }
            // Reviews follow both the class list and the class detail.
            items(data.reviews.size) { OversightReviewItem(data.reviews)(this, it) }
        }
    }
}

@Composable
internal fun JournalPage(api: EduApiClient, back: () -> Unit) {
    val alertsOnly = remember { mutableStateOf(false) }
    val events = remember { mutableStateListOf<EvaEvent>() }
    val next = remember { mutableStateOf<Int?>(null) }
    // Each fetch for the filter replaces the event list and stores the next cursor; the filter is
    // a key, so switching pills reloads from the start.
    val page = rememberPage(api, alertsOnly.value) { api.evaJournal(0, alertsOnly.value).onSuccess { events.clear(); events += it.events; next.value = it.nextBefore } }
    val scope = rememberCoroutineScope()
    // The body reads the events list filled by the fetch, not the loaded value it receives.
    AdminPage("Journal", back, page) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Pill("Tout", selected = !alertsOnly.value) { alertsOnly.value = false }
            Pill("Alertes", selected = alertsOnly.value) { alertsOnly.value = true }
        }
        LazyColumn(contentPadding = PaddingValues(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Events come from the remembered list, so rows added after the first fetch are shown
            // as well.
            items(events.size) { EvaluatorJournalItem(events, this, it) }
            // The load-more row is present only while the last response gave a next cursor.
            if (next.value != null) item { JournalLoadMoreItem(scope, api, next, alertsOnly, events) }
        }
    }
}

/** Loading, the error with its retry, or the content. */
@Composable
internal fun <T> Loaded(result: Result<T>?, onRetry: () -> Unit, content: @Composable (T) -> Unit) {
    // Checked in this order: null means still loading, success shows the content, anything else
    // shows the error. A failed Result always holds an exception, so the non-null assertion holds.
    when {
        result == null -> NativeLoading()
        result.isSuccess -> content(result.getOrThrow())
        else -> NativeErrorView(result.exceptionOrNull()!!.userFacingMessage(), onRetry)
    }
}

/** The outcome of the last action; a tap closes it. */
@Composable
internal fun Toast(toast: Pair<String, Boolean>?, onDismiss: () -> Unit) {
    // The notice is wrapped in a clickable column, so a tap anywhere on it dismisses.
    toast?.let { (text, error) -> Column(Modifier.clickable(onClick = onDismiss)) { NativeNotice(text, error = error) } }
}

/** A card that rises in at its list position, with an optional ring colour and tap. */
@Composable
internal fun AdminCard(index: Int, ring: Color? = null, onClick: (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) =
    NativeCard(Modifier.homeReveal(index), onClick = onClick, borderColor = ring, content = content)

/** Status labels above the card's lines; a muted card is drawn faded. */
@Composable
internal fun PresenceColumn(labels: List<Pair<String, Color>>, muted: Boolean, content: @Composable ColumnScope.() -> Unit) {
    // Muted cards are drawn at 60% opacity, labels included.
    Column(Modifier.alpha(if (muted) 0.6f else 1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) { labels.forEach { (text, color) -> NativeChip(text, color) } }
        content()
    }
}

/**
 * Pill-shaped label: fully rounded corners, background colour behind, small bold text.
 */
@Composable
internal fun Badge(text: String, ink: Color, background: Color) =
    Text(text, Modifier.clip(RoundedCornerShape(50)).background(background).padding(horizontal = 8.dp, vertical = 2.dp), color = ink, fontSize = 12.sp, fontWeight = FontWeight.Bold)

/** A filter or action pill; a selected pill is filled. */
@Composable
internal fun Pill(label: String, icon: ImageVector? = null, color: Color = NativePalette.blue, selected: Boolean = false, onClick: () -> Unit) {
    // Selected: filled with the colour and white text and icon. Otherwise: the soft tint of the
    // colour with its ink shade.
    Row(
        Modifier.clip(RoundedCornerShape(50)).background(if (selected) color else NativePalette.soft(color)).clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        val tint = if (selected) Color.White else NativePalette.ink(color)
        icon?.let { Icon(it, null, Modifier.size(16.dp), tint = tint) }
        Text(label, color = tint, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * An empty total gives an empty bar instead of dividing by zero; 3 done of 4 fills 0.75 of the
 * width.
 */
@Composable
internal fun ProgressBar(done: Int, total: Int, color: Color) =
    LinearProgressIndicator({ if (total > 0) done.toFloat() / total else 0f }, Modifier.fillMaxWidth(), color = color)

/** A confirmation; the confirm label is pink when the action is destructive. */
@Composable
internal fun Confirm(title: String, text: String, confirm: String, danger: Boolean, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // Dismissing or "Annuler" only calls onDismiss; the confirm button calls onConfirm, and each
    // caller clears its own state there.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = { TextButton(onConfirm) { ConfirmButtonText(confirm, danger).invoke(this, currentComposer, 0) } },
        dismissButton = { TextButton(onDismiss) { Text("Annuler") } },
    )
}

/** One approvals row: the pending request's card. */
internal class ApprovalsItemsItem(private val items: List<EvaPending>, private val runner: Runner) :
    Function4<LazyItemScope, Int, Composer, Int, Unit> {
    /**
     * Builds a composable lambda showing ApprovalCard for items[index] and calls it directly with
     * the composer the list supplies; index must lie within items.
     */
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        val card: @Composable () -> Unit = { ApprovalCard(items[index], runner) }
        @Suppress("UNCHECKED_CAST")
        (card as (Composer, Int) -> Unit)(composer, 0)
    }
}

/** The team form, in a sheet: a text field in a dialog window never settles under Robolectric. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CreateTeamDialog(data: EvaTeams, busy: Boolean, onDismiss: () -> Unit, onCreate: (Map<String, Any>) -> Unit) {
    // Name and dates start empty; year and period start at the data's active values.
    val name = remember { mutableStateOf("") }
    val year = remember { mutableStateOf(data.activeYear) }
    val period = remember { mutableStateOf(data.activePeriod) }
    val approval = remember { mutableStateOf(false) }
    val start = remember { mutableStateOf("") }
    val end = remember { mutableStateOf("") }
    // Four, two and two digits joined by hyphens; the text must match the pattern in full.
    val iso = Regex("""\d{4}-\d{2}-\d{2}""")
    val startOk = start.value.trim().takeIf { iso.matches(it) }.orEmpty()
    // ISO dates compare as text in date order. Start 2024-09-01 with end 2024-08-31 leaves endOk
    // empty, so the form stays invalid; an equal end passes.
    val endOk = end.value.trim().takeIf { iso.matches(it) && it >= startOk }.orEmpty()
    // Requires a trimmed name of at least 2 characters, a year and period, and both dates checked
    // above.
    val valid = name.value.trim().length >= 2 && year.value.isNotBlank() && period.value.isNotBlank() && startOk.isNotEmpty() && endOk.isNotEmpty()
    // Skipping the partial state opens the sheet fully expanded.
    ModalBottomSheet(onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Nouvelle commission", color = NativePalette.text, fontWeight = FontWeight.Bold, fontSize = 18.sp)
            OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), label = { Text("Nom") }, singleLine = true)
            // One pill per year from the data; the selected one is filled.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) { data.years.forEach { y -> Pill(y, selected = year.value == y) { year.value = y } } }
            // The pill shows the period name but stores its code, which is compared against the
            // active period the form started with.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) { data.periods.forEach { p -> Pill(p.name, selected = period.value == p.code) { period.value = p.code } } }
            OutlinedTextField(start.value, { start.value = it }, Modifier.fillMaxWidth(), label = { Text("Début (AAAA-MM-JJ)") }, singleLine = true)
            OutlinedTextField(end.value, { end.value = it }, Modifier.fillMaxWidth(), label = { Text("Fin (AAAA-MM-JJ)") }, singleLine = true)
            SwitchRow("Approbation à la première connexion", approval)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onDismiss) { Text("Annuler") }
                // The button receives the checked dates, not the raw fields, plus the states for
                // the other values and the validity and busy flags.
                CreateTeamButton(valid, busy, onCreate, startOk, endOk, name, year, period, approval).invoke(currentComposer, 0)
            }
        }
    }
}

@Composable
internal fun CreateAccountDialog(teams: List<EvaTeamRef>, busy: Boolean, onDismiss: () -> Unit, onCreate: (Map<String, Any>) -> Unit) {
    // Defaults to the first team's id, or 0 when there are no teams.
    val team = remember { mutableStateOf(teams.firstOrNull()?.id ?: 0) }
    val name = remember { mutableStateOf("") }
    val username = remember { mutableStateOf("") }
    val supervisor = remember { mutableStateOf(false) }
    val link = remember { mutableStateOf(false) }
    val devices = remember { mutableIntStateOf(1) }
    // At least 3 characters after trimming; the field itself trims on each change, so leading and
    // trailing spaces never stay.
    val userOk = username.value.trim().length >= 3
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Nouveau compte") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // One pill per team; tapping stores that team's id.
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) { teams.forEach { t -> Pill(t.name, selected = team.value == t.id) { team.value = t.id } } }
                OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), label = { Text("Nom") }, singleLine = true)
                OutlinedTextField(username.value, { username.value = it.trim() }, Modifier.fillMaxWidth(), label = { Text("Identifiant") }, singleLine = true)
                SwitchRow("Superviseur", supervisor)
                SwitchRow("Lien personnel", link)
            }
        },
        confirmButton = { CreateAccountButton(userOk, busy, onCreate, team, name, username, supervisor, link, devices).invoke(currentComposer, 0) },
        dismissButton = { TextButton(onDismiss) { Text("Annuler") } },
    )
}

@Composable
internal fun SwitchRow(label: String, state: MutableState<Boolean>) =
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = NativePalette.text, fontSize = 14.sp)
        // The switch reads and writes the passed state directly, so the caller sees each toggle.
        Switch(state.value, { state.value = it })
    }

/** An account's sheet: its menu and steps, and the confirmation a menu row asks for. */
@Composable
internal fun AccountSheet(account: EvaAccount, teams: List<EvaTeamRef>, onDismiss: () -> Unit, onAction: (String, Map<String, Any?>) -> Unit) {
    // Name starts as the account's name for the rename step; the step starts at "menu".
    val name = remember { mutableStateOf(account.name) }
    val devices = remember { mutableIntStateOf(1) }
    val step = remember { mutableStateOf("menu") }
    // Action name, title and text of the confirmation a menu row asks for.
    val confirm = remember { mutableStateOf<Triple<String, String, String>?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(account.name) },
        text = { AnimatedContent(step.value, label = "sheet") { AccountSheetRows(teams, account, onAction, name, devices, step, confirm)(this, it) } },
        confirmButton = accountSheetConfirmButton(onAction, onDismiss, step, name, devices),
    )
    confirm.value?.let { (action, title, text) ->
        Confirm(title, text, "Confirmer", true, { confirm.value = null }) {
            confirm.value = null
            // Flips the access level: a supervisor becomes an evaluator and an evaluator becomes a
            // supervisor; every other action is sent with no parameters.
            val level = if (account.supervisor) "evaluator" else "supervisor"
            onAction(action, if (action == "access_level") mapOf("access_level" to level) else emptyMap())
        }
    }
}

@Composable
internal fun AccountCard(account: EvaAccount, onClick: () -> Unit) =
    NativeCard(onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(account.name, color = NativePalette.text, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                Text("${account.username} · ${account.teamName}", color = NativePalette.muted, fontSize = 12.sp)
            }
            // Revoked wins over the role: an inactive supervisor shows "Révoqué" in pink.
            NativeChip(if (!account.active) "Révoqué" else if (account.supervisor) "Superviseur" else "Évaluateur",
                if (!account.active) NativePalette.pink else if (account.supervisor) NativePalette.purple else NativePalette.blue)
        }
    }

/**
 * Full-width menu row with rounded, clickable background, icon and title.
 */
@Composable
internal fun SheetRow(title: String, icon: ImageVector, tint: Color, onClick: () -> Unit) =
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(icon, null, tint = tint)
        Text(title, color = NativePalette.text, fontSize = 14.sp)
    }

@Composable
internal fun PublicLinkCard(url: String) =
    NativeCard {
        // Muted caption above the URL in semi-bold.
        Text("Lien public", color = NativePalette.muted, fontSize = 12.sp)
        Text(url, color = NativePalette.text, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
    }

@Composable
internal fun EmptyLinksMessage() = NativeNotice("Aucun lien personnel.")

/** Opens a class of the oversight. */
internal class ProgressClick(private val p: EvaClassProgress, private val room: MutableState<String?>) : () -> Unit {
    // Setting the room changes OversightPage's fetch key, which loads that class's detail.
    override fun invoke() { room.value = p.room }
}

@Composable
internal fun ProgressCardContent(p: EvaClassProgress) {
    Text(p.room, color = NativePalette.text, fontWeight = FontWeight.Bold, fontSize = 15.sp)
    ProgressBar(p.entered, p.total, NativePalette.green)
    // Percent is shown as sent by the server. Example: "12/20 notes · 60% · 3/5 élèves complets".
    Text("${p.entered}/${p.total} notes · ${p.percent}% · ${p.completeStudents}/${p.students} élèves complets", color = NativePalette.muted, fontSize = 12.sp)
}

@Composable
internal fun CourseCardContent(c: EvaCourseProgress) {
    Text(c.name, color = NativePalette.text, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
    // Blue bar with the entered count out of the total below it.
    ProgressBar(c.entered, c.total, NativePalette.blue)
    Text("${c.entered}/${c.total}", color = NativePalette.muted, fontSize = 12.sp)
}

@Composable
internal fun PupilCardContent(p: EvaPupil) {
    Text(p.name, color = NativePalette.text, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
    // No missing items reads "Complet"; otherwise the missing names are joined with commas after
    // "Manque : ".
    Text(if (p.missing.isEmpty()) "Complet" else "Manque : " + p.missing.joinToString(", "), color = NativePalette.muted, fontSize = 12.sp)
}

@Composable
internal fun ReviewCard(r: EvaReview, index: Int, onClick: (() -> Unit)?) =
    AdminCard(index, onClick = onClick) {
        // Null parts are dropped: room "6A", no student and course "Maths" read "6A · Maths".
        Text(listOfNotNull(r.room, r.student, r.course).joinToString(" · "), color = NativePalette.text, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
        Text(r.instruction, color = NativePalette.muted, fontSize = 12.sp)
        // Assignee and state on a smaller line below the instruction.
        Text("${r.assignee} · ${r.state}", color = NativePalette.muted, fontSize = 11.sp)
    }
