/*
 * Shows the user's notifications as a filterable list grouped by day, with read state kept on the
 * device. NotificationsScreen fetches the list through the API client's cached call and re-fetches
 * it in three cases: on a timer, when the push service's change counter moves, and when the
 * app-wide refresh tick moves. Read IDs live in AppPreferences and are mirrored in local state, so
 * every read or unread toggle writes through setRead. The derived `visible` list drives the day
 * groups built by dayLabel, and each group is rendered as NotificationRow cards. LiveStatus,
 * FilterPill and RowAction are presentational pieces fed only by their parameters.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.Done
import androidx.compose.material.icons.rounded.DoneAll
import androidx.compose.material.icons.rounded.MarkEmailUnread
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.NotificationsNone
import androidx.compose.material.icons.rounded.NotificationsOff
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.NotificationDto
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.data.push.PushService
import com.dortarel.edumanage.ui.native_.NativeCard
import com.dortarel.edumanage.ui.native_.NativeLoading
import com.dortarel.edumanage.ui.native_.NativeNotice
import com.dortarel.edumanage.ui.native_.NativePage
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.native_.NativeCountBadge
import com.dortarel.edumanage.ui.native_.appRefreshTick
import com.dortarel.edumanage.ui.native_.notificationStyle
import com.dortarel.edumanage.ui.native_.notificationTarget

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.daysUntil
import kotlinx.datetime.todayIn

import org.koin.compose.getKoin

/**
 * kinds is a Set, so listing a kind twice has no effect.
 */
private data class NotifFilter(val key: String, val label: String, val kinds: Set<String>)

/**
 * The keys "all" and "unread" carry empty kind sets, so they must be matched by key before any
 * kind check. For the other entries, a notification matches when its category is in the set, and
 * the first kind in the set picks the pill's colour through notificationStyle.
 */
private val FILTERS = listOf(
    NotifFilter("all", "Toutes", emptySet()),
    NotifFilter("unread", "Non lues", emptySet()),
    NotifFilter("paiement", "Paiements", setOf("paiement", "rappel_paiement")),
    NotifFilter("resultats", "Résultats", setOf("resultats", "note", "bulletin", "proclamation")),
    NotifFilter("presence", "Présences", setOf("absence", "retard")),
    NotifFilter("discipline", "Discipline", setOf("discipline")),
    NotifFilter("annonce", "Communiqués", setOf("annonce")),
    NotifFilter("message", "Messages", setOf("message", "email")),
)

/**
 * Month names are indexed by monthNumber - 1, so month 1 maps to index 0, "janvier".
 */
private val MONTHS = listOf(
    "janvier", "février", "mars", "avril", "mai", "juin",
    "juillet", "août", "septembre", "octobre", "novembre", "décembre",
)

/**
 * Only the first 10 characters are parsed as an ISO calendar date. Any text that does not parse,
 * including a too-short string, goes to the "Plus ancien" bucket instead of throwing.
 */
private fun dayLabel(createdAt: String, today: LocalDate): String {
    val date = createdAt.trim().take(10).let { runCatching { LocalDate.parse(it) }.getOrNull() }
        ?: return "Plus ancien"
    // The count is positive for past dates. For example, a notification created three days before
    // today gives 3 and falls into "Cette semaine".
    val days = date.daysUntil(today)
    return when {
        // A date after today gives a negative count, which `<= 0` also files under today.
        days <= 0 -> "Aujourd'hui"
        days == 1 -> "Hier"
        days < 7 -> "Cette semaine"
        // Dates of seven days or more show day and month, and the year is added only when it
        // differs from today's year.
        date.year == today.year -> "${date.dayOfMonth} ${MONTHS[date.monthNumber - 1]}"
        else -> "${date.dayOfMonth} ${MONTHS[date.monthNumber - 1]} ${date.year}"
    }
}

/**
 * Takes characters 11 to 15, the hours and minutes of an ISO date-time after its separator. A
 * string shorter than 16 yields an empty label, which NotificationRow hides.
 */
private fun timeLabel(createdAt: String): String =
    createdAt.trim().let { if (it.length >= 16) it.substring(11, 16) else "" }

@Composable
fun NotificationsScreen(onBack: () -> Unit, onOpenModule: (String) -> Unit = {}) {
    // Dependencies are looked up once in Koin and kept with remember, so recompositions reuse the
    // same instances.
    val koin = getKoin()
    val api = remember { koin.get<EduApiClient>() }
    val prefs = remember { koin.get<AppPreferences>() }
    val push = remember { koin.get<PushService>() }
    val scope = rememberCoroutineScope()
    var loading by remember { mutableStateOf(true) }
    var offline by remember { mutableStateOf(false) }
    var offlineReason by remember { mutableStateOf<String?>(null) }
    // Aucun accès Internet (et non une panne du serveur).
    var networkDown by remember { mutableStateOf(false) }
    var items by remember { mutableStateOf<List<NotificationDto>>(emptyList()) }
    // Local copy of the persisted read set. Both refresh and setRead reload it from prefs, so it
    // never stays behind what was stored.
    var readIds by remember { mutableStateOf(prefs.readNotifIds) }
    var filter by remember { mutableStateOf("all") }
    var expandedId by remember { mutableStateOf<Int?>(null) }
    var quiet by remember { mutableStateOf(prefs.notifQuietHours) }
    // The counter from the push service is watched below as an effect key. Any change triggers a
    // reload once the first load is done.
    val realtime by push.changes.collectAsState()

    // Runs as a suspend call from the effects and button handlers, and updates all list and status
    // state together. Sorting by id, highest first, fixes the order that the day groups later
    // keep. Clearing `loading` at the end both hides the skeleton and re-enables the push-driven
    // reload.
    suspend fun refresh() {
        val fresh = api.notificationsCached("")
        items = fresh.items.sortedByDescending { it.id }
        offline = !fresh.fresh
        offlineReason = fresh.reason
        networkDown = fresh.networkDown
        readIds = prefs.readNotifIds
        loading = false
    }

    // Starts from the stored set rather than the local one, then writes the result back before
    // signalling the push service. Adding an ID that is already present, or removing one that is
    // absent, leaves the set unchanged.
    fun setRead(ids: Collection<Int>, read: Boolean) {
        readIds = if (read) prefs.readNotifIds + ids else prefs.readNotifIds - ids.toSet()
        prefs.readNotifIds = readIds
        push.markChanged()
    }

    // Rafraîchissement périodique, plus fréquent hors ligne.
    LaunchedEffect(Unit) {
        // This loop lives as long as the screen's composition and is cancelled with it. `offline`
        // is read after each refresh, so the next wait follows the latest result: 6 s while
        // offline, 30 s otherwise.
        while (true) {
            refresh()
            delay(if (offline) 6_000 else 30_000)
        }
    }

    // Skipped while `loading` is true, so it does not overlap the first load or a manual refresh
    // that is still running.
    LaunchedEffect(realtime) {
        if (realtime > 0 && !loading) refresh()
    }

    // Actualisation globale demandée par l'application.
    val refreshTrigger = com.dortarel.edumanage.ui.native_.appRefreshTick()
    // A tick of 0 means no app-wide refresh has been requested yet, so the first composition does
    // not fetch twice.
    LaunchedEffect(refreshTrigger) {
        if (refreshTrigger > 0) refresh()
    }

    // `first` throws if `filter` holds a key that is not in FILTERS. Only FILTERS keys are ever
    // assigned to it.
    val option = FILTERS.first { it.key == filter }
    // `option` is derived from `filter`, which is one of the keys, so the remembered list stays
    // consistent with the current filter.
    val visible = remember(items, filter, readIds) {
        when {
            option.key == "unread" -> items.filter { it.id !in readIds }
            option.kinds.isEmpty() -> items
            else -> items.filter { it.category in option.kinds }
        }
    }
    // Counts across all items, not just the visible ones, so the subtitle, badges and "mark all"
    // button ignore the active filter.
    val unreadCount = items.count { it.id !in readIds }
    // Computed once per composition, so day labels stay relative to the day the screen was first
    // shown.
    val today = remember { Clock.System.todayIn(TimeZone.currentSystemDefault()) }
    // The role is passed to notificationTarget to choose where each notification's "open" action
    // leads.
    val role = prefs.userRole

    NativePage(
        title = "Notifications",
        onBack = onBack,
        action = {
            // Actions : heures calmes, tout marquer comme lu, actualiser.
            IconButton(onClick = {
                quiet = !quiet
                prefs.notifQuietHours = quiet
            }) {
                // The icon reflects the current quiet-hours setting, which the click handler has
                // already saved to prefs.
                Icon(
                    if (quiet) Icons.Rounded.NotificationsOff else Icons.Rounded.NotificationsActive,
                    null,
                    tint = NativePalette.blue,
                )
            }
            if (unreadCount > 0) {
                // Marks every loaded notification as read, not just the filtered ones.
                IconButton(onClick = { setRead(items.map { it.id }, true) }) {
                    Icon(Icons.Rounded.DoneAll, "Tout marquer comme lu", tint = NativePalette.blue)
                }
            }
            IconButton(onClick = {
                loading = true
                scope.launch { refresh() }
            }) {
                // Setting `loading` first also suppresses the empty state and the push-driven
                // reload until refresh finishes.
                Icon(Icons.Rounded.Refresh, "Actualiser", tint = NativePalette.blue)
            }
        },
        subtitle = if (unreadCount > 0) "$unreadCount non lue${if (unreadCount > 1) "s" else ""}" else "Tout est lu",
    ) {
        // The banner shows "Hors ligne" only when the phone has no network. A server outage still
        // shows the live state, and the error notice below explains it instead.
        LiveStatus(offline && networkDown, unreadCount)
        AnimatedVisibility(visible = quiet) {
            NativeNotice(
                text = "Heures calmes : de 21 h à 6 h, les notifications arrivent sans son ni vibration. Les alertes de sécurité du compte restent sonores."
            )
        }
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each pill's count uses the same rules as `visible`: all items, unread items, or
            // items whose category is in the pill's kinds.
            FILTERS.forEach { item ->
                val count = when (item.key) {
                    "all" -> items.size
                    "unread" -> unreadCount
                    else -> items.count { it.category in item.kinds }
                }
                // Category pills with no matching items are hidden, except the selected one, so an
                // emptied active filter can still be seen and left.
                if (item.key == "all" || item.key == "unread" || count > 0 || item.key == filter) {
                    // Only the "unread" pill shows a numeric badge. The others pass 0, which
                    // FilterPill does not draw.
                    FilterPill(
                        item.label,
                        if (item.key == "unread") count else 0,
                        filter == item.key,
                        if (item.kinds.isEmpty()) NativePalette.blue else notificationStyle(item.kinds.first()).color,
                    ) {
                        filter = item.key
                        // Switching filters collapses any open card, since it might not be in the
                        // new list.
                        expandedId = null
                    }
                }
            }
        }
        // Message distinct selon que le réseau du téléphone ou le serveur est en cause.
        if (offline) {
            // The text depends on `networkDown`, and the server message includes the reason from
            // the last fetch when one exists. The trailing lambda retries with one refresh.
            NativeNotice(
                if (networkDown) "Pas de connexion Internet. Les dernières notifications reçues sont affichées ; la liste se mettra à jour dès le retour du réseau."
                else "Le serveur de l'établissement est momentanément indisponible (" + (offlineReason ?: "réponse incomplète") + "). Les dernières notifications reçues restent affichées ; nouvelle tentative automatique…",
                isError = true,
            ) { scope.launch { refresh() } }
        }
        // The skeleton appears only before any items exist. Later refreshes keep showing the
        // cached list.
        if (loading && items.isEmpty()) NativeLoading(4)
        // The empty state waits for loading to end, so a slow first fetch never shows "Aucune
        // notification" too early.
        if (!loading && visible.isEmpty()) {
            Column(
                Modifier.fillMaxWidth().padding(vertical = 36.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Box(
                    Modifier.size(72.dp).clip(CircleShape).background(NativePalette.soft(NativePalette.blue)),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Rounded.NotificationsNone, null, Modifier.size(34.dp), tint = NativePalette.blue) }
                // With the "unread" filter, an empty list means everything has been read, hence
                // the different wording.
                Text(
                    if (filter == "unread") "Vous êtes à jour" else "Aucune notification",
                    color = NativePalette.text,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    if (filter == "unread") "Toutes vos notifications ont été lues."
                    else "Paiements, notes, absences et communiqués apparaîtront ici dès qu'ils sont enregistrés.",
                    color = NativePalette.muted,
                    fontSize = 13.sp,
                )
            }
        }

        // groupBy keeps labels in the order they first appear in `visible`, so groups follow the
        // id-descending order set in refresh.
        visible.groupBy { dayLabel(it.createdAt, today) }.forEach { (label, rows) ->
            Row(
                Modifier.fillMaxWidth().padding(top = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(label, color = NativePalette.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                // Unread count for this day only, shown next to the group label.
                val groupUnread = rows.count { it.id !in readIds }
                if (groupUnread > 0) {
                    Text(
                        "$groupUnread nouvelle${if (groupUnread > 1) "s" else ""}",
                        color = NativePalette.blue,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // The weighted box fills the rest of the header row as a one-dp divider line.
                Box(Modifier.weight(1f).heightIn(min = 1.dp).background(NativePalette.line))
            }
            rows.forEach { notification ->
                val unread = notification.id !in readIds
                // A target equal to "Notifications" would point back to this screen, so that row
                // gets no "open" action.
                val route = notificationTarget(notification.category, role)
                // Expanding an unread card marks it read, but collapsing never marks it unread.
                // The open action marks the card read before navigating. The read toggle passes
                // the current `unread` flag, so it flips the state either way.
                NotificationRow(
                    notification = notification,
                    unread = unread,
                    expanded = expandedId == notification.id,
                    target = route.takeIf { it != "Notifications" },
                    onToggle = {
                        expandedId = if (expandedId == notification.id) null else notification.id
                        if (unread) setRead(listOf(notification.id), true)
                    },
                    onOpen = {
                        setRead(listOf(notification.id), true)
                        onOpenModule(route)
                    },
                    onToggleRead = { setRead(listOf(notification.id), unread) },
                )
            }
        }
        Spacer(Modifier.heightIn(min = 12.dp))
    }
}

@Composable
private fun LiveStatus(offline: Boolean, unread: Int) {
    // Pulses alpha between 0.35 and 1 over 900 ms and back, used only by the dot shown while
    // online.
    val transition = rememberInfiniteTransition()
    val alpha by transition.animateFloat(
        0.35f, 1f,
        infiniteRepeatable(tween(900), RepeatMode.Reverse),
    )
    val color = if (offline) NativePalette.orange else NativePalette.green
    NativeCard(padding = PaddingValues(horizontal = 14.dp, vertical = 12.dp), accent = NativePalette.blue) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Offline shows a cloud icon in orange, while online shows the pulsing green dot.
            if (offline) Icon(Icons.Rounded.CloudOff, null, Modifier.size(18.dp), tint = color)
            else Box(Modifier.size(10.dp).alpha(alpha).clip(CircleShape).background(color))
            Column(Modifier.weight(1f)) {
                Text(
                    if (offline) "Hors ligne" else "En direct",
                    color = NativePalette.text,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    if (offline) "Reconnexion automatique dès que le réseau revient."
                    else "Paiements, notes, absences et communiqués arrivent en temps réel.",
                    color = NativePalette.muted,
                    fontSize = 12.sp,
                )
            }
            // The badge takes the same total unread count as the subtitle.
            NativeCountBadge(unread, NativePalette.pink)
        }
    }
}

@Composable
private fun FilterPill(label: String, count: Int, selected: Boolean, color: Color, onClick: () -> Unit) {
    // A 50 percent corner radius rounds the short sides fully, giving the pill shape.
    val shape = RoundedCornerShape(50)
    // Role.Tab marks the pills as a tab group for accessibility services. The 36 dp minimum height
    // keeps them tappable.
    Row(
        Modifier
            .clip(shape)
            .background(if (selected) color else NativePalette.surface)
            .border(1.dp, if (selected) color else NativePalette.line, shape)
            .clickable(role = Role.Tab, onClick = onClick)
            .heightIn(min = 36.dp)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            label,
            color = if (selected) Color.White else NativePalette.text,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
        )
        if (count > 0) {
            // On a selected pill, a translucent white badge stays readable against the filled
            // background.
            NativeCountBadge(count, if (selected) Color.White.copy(alpha = 0.28f) else NativePalette.pink)
        }
    }
}

@Composable
private fun NotificationRow(
    notification: NotificationDto,
    unread: Boolean,
    expanded: Boolean,
    target: String?,
    onToggle: () -> Unit,
    onOpen: () -> Unit,
    onToggleRead: () -> Unit,
) {
    // Category style supplies the icon, label and colour used throughout the card.
    val style = notificationStyle(notification.category)
    // animateContentSize smooths the height change when the maxLines values switch on expand. Only
    // unread cards pass a colour, the category colour at 35 percent alpha. Read cards pass null.
    NativeCard(
        Modifier.animateContentSize(),
        null,
        onToggle,
        PaddingValues(12.dp),
        if (unread) style.color.copy(alpha = 0.35f) else null,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            Box(
                Modifier.size(44.dp).clip(CircleShape).background(NativePalette.soft(style.color)),
                contentAlignment = Alignment.Center,
            ) { Icon(style.icon, null, Modifier.size(22.dp), tint = NativePalette.ink(style.color)) }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(style.label, color = NativePalette.ink(style.color), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    timeLabel(notification.createdAt).takeIf { it.isNotBlank() }?.let {
                        Text("· $it", color = NativePalette.muted, fontSize = 11.sp)
                    }
                    Spacer(Modifier.weight(1f))
                    if (unread) Box(Modifier.size(9.dp).clip(CircleShape).background(NativePalette.blue))
                }
                // A blank title falls back to the app name. Unread titles are bold, and expanding
                // allows three lines instead of one.
                Text(
                    notification.titre.ifBlank { "Edu Manage Pro" },
                    color = NativePalette.text,
                    fontSize = 14.sp,
                    fontWeight = if (unread) FontWeight.Bold else FontWeight.SemiBold,
                    maxLines = if (expanded) 3 else 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Collapsed bodies show two muted lines, and expanding allows up to 30 in the
                // normal text colour.
                Text(
                    notification.corps,
                    color = if (expanded) NativePalette.text else NativePalette.muted,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                    maxLines = if (expanded) 30 else 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The action row exists only while expanded, sliding and fading in and out.
        AnimatedVisibility(
            visible = expanded,
            enter = expandVertically() + fadeIn(),
            exit = shrinkVertically() + fadeOut(),
        ) {
            Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // `target` is null when there is nowhere to navigate, and the "Ouvrir" button is
                // then left out.
                if (target != null) RowAction(style.icon, "Ouvrir $target", style.color, onOpen)
                // Label and icon describe the action the click will take, which is the opposite of
                // the current state.
                RowAction(
                    if (unread) Icons.Rounded.Done else Icons.Rounded.MarkEmailUnread,
                    if (unread) "Marquer comme lu" else "Marquer non lu",
                    NativePalette.blue,
                    onToggleRead,
                )
            }
        }
    }
}

@Composable
private fun RowAction(icon: ImageVector, label: String, color: Color, onClick: () -> Unit) {
    Row(
        Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(NativePalette.soft(color))
            .clickable(role = Role.Button, onClick = onClick)
            .heightIn(min = 36.dp)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(16.dp), tint = NativePalette.ink(color))
        Spacer(Modifier.width(6.dp))
        Text(
            label,
            color = NativePalette.ink(color),
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Only the navigation action built in NotificationRow starts with "Ouvrir", so only it
        // gets the trailing chevron.
        if (label.startsWith("Ouvrir")) {
            Icon(Icons.Rounded.ChevronRight, null, Modifier.size(14.dp), tint = NativePalette.ink(color))
        }
    }
}
