/*
 * Shows real-time notifications as a banner over the app and sends a tapped notification to the
 * screen for its category. InAppNotificationHost registers with the push service and collects
 * incoming items into a queue. One loop batches arrivals, drops ids already marked read, and shows
 * either one item or a grouped summary for about six seconds. InAppBanner draws one item and
 * reports taps, dismissals and whether the user is holding it; holding pauses that timer. markRead
 * stores opened ids in preferences and notifies the push service, while notificationStyle and
 * notificationTarget map a category string to its look and destination.
 */
package com.dortarel.edumanage.ui.native_

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Login
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.Assignment
import androidx.compose.material.icons.rounded.Campaign
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material.icons.rounded.EventBusy
import androidx.compose.material.icons.rounded.Forum
import androidx.compose.material.icons.rounded.Gavel
import androidx.compose.material.icons.rounded.Grade
import androidx.compose.material.icons.rounded.NotificationImportant
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.PhonelinkLock
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.dortarel.edumanage.data.network.NotificationDto
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.data.push.PushService
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlin.math.abs
import org.koin.compose.getKoin

/**
 * Maps a category string to its label, accent colour and icon; any string not listed, including an
 * empty one, falls back to a blue "Alerte" style. "groupe" is the category given to the grouped
 * summary banner built by the scheduler below.
 */
internal fun notificationStyle(kind: String): NotificationStyle = when (kind) {
    "proclamation" -> NotificationStyle("Proclamation", NativePalette.purple, Icons.Rounded.EmojiEvents)
    "bulletin" -> NotificationStyle("Bulletin", NativePalette.purple, Icons.Rounded.Assignment)
    "groupe" -> NotificationStyle("Notifications", NativePalette.blue, Icons.Rounded.NotificationsActive)
    "absence" -> NotificationStyle("Absence", NativePalette.orange, Icons.Rounded.EventBusy)
    "retard" -> NotificationStyle("Retard", NativePalette.orange, Icons.Rounded.Schedule)
    "annonce" -> NotificationStyle("Communiqué", NativePalette.cyan, Icons.Rounded.Campaign)
    "connexion" -> NotificationStyle("Sécurité · connexion", NativePalette.orange, Icons.AutoMirrored.Rounded.Login)
    "note" -> NotificationStyle("Note", NativePalette.purple, Icons.Rounded.Grade)
    "email" -> NotificationStyle("Courriel", NativePalette.blue, Icons.Rounded.Email)
    "discipline" -> NotificationStyle("Discipline", NativePalette.pink, Icons.Rounded.Gavel)
    "paiement" -> NotificationStyle("Paiement", NativePalette.green, Icons.Rounded.AccountBalanceWallet)
    "message" -> NotificationStyle("Message", NativePalette.blue, Icons.Rounded.Forum)
    "appareil" -> NotificationStyle("Sécurité · approbation", NativePalette.pink, Icons.Rounded.PhonelinkLock)
    "rappel_paiement" -> NotificationStyle("Rappel de paiement", NativePalette.orange, Icons.Rounded.NotificationImportant)
    else -> NotificationStyle("Alerte", NativePalette.blue, Icons.Rounded.Notifications)
}

/** Module de destination associé à une catégorie, selon le rôle. */
fun notificationTarget(kind: String, role: String?): String {
    // Only the roles "student" and "parent" count as familial; a null or any other role takes the
    // non-familial branches.
    val familial = role == "student" || role == "parent"
    // The first matching case wins. For example, kind "note" with role "parent" gives "Mes
    // évaluations", but with role "teacher" no case matches and the result is "Notifications".
    return when {
        familial && kind in setOf("paiement", "rappel_paiement") -> "Situation financière"
        familial && kind == "note" -> "Mes évaluations"
        familial && kind in setOf("bulletin", "proclamation") -> "Mes bulletins"
        familial && kind == "annonce" -> "Communiqués"
        !familial && kind == "discipline" -> "Incidents"
        !familial && kind in setOf("appareil", "connexion") -> "Appareils & sessions"
        else -> "Notifications"
    }
}

/**
 * Écoute le flux temps réel et affiche une bannière en haut, par-dessus l'interface.
 * Glisser pour ignorer ; tant que l'utilisateur tient la bannière, le minuteur est en pause.
 */
@Composable
fun InAppNotificationHost(enabled: Boolean, onOpen: (String) -> Unit) {
    val koin = getKoin()
    // Both services are resolved once per composition and then reused, so the LaunchedEffect keyed
    // on push below is not restarted on recomposition.
    val push = remember { koin.get<PushService>() }
    val prefs = remember { koin.get<AppPreferences>() }

    // File FIFO : une notification déjà lue n'est jamais réaffichée.
    val queue = remember { mutableStateListOf<NotificationDto>() }
    // Holds the item the banner is currently drawing; it stays set until the exit animation has
    // had time to finish.
    val current = remember { mutableStateOf<NotificationDto?>(null) }
    val visible = remember { mutableStateOf(false) }
    val holding = remember { mutableStateOf(false) } // pause du timer pendant un drag
    // A change of session revision restarts the registration effect below, so the stream is opened
    // again for the new session.
    val revision by prefs.sessionRevision.collectAsState()

    LaunchedEffect(enabled, revision) {
        if (!enabled) return@LaunchedEffect
        // Registration and streaming failures are caught and dropped, so a network error ends this
        // effect without crashing the composition.
        runCatching {
            push.register()
            push.streamRealtime()
        }
    }
    // Collection is not keyed on enabled, so items keep arriving in the queue while the host is
    // disabled and are shown once it is enabled again.
    LaunchedEffect(push) { push.incoming.collect { dto -> queue.add(dto) } }

    // Lancement en attente : ouvre directement la cible, sans bannière.
    val pending by NotificationLaunch.pending.collectAsState()
    LaunchedEffect(pending, enabled) {
        val dto = pending
        if (dto != null && enabled) {
            // Pending is cleared before opening so that this launch request is handled only once,
            // even if the effect runs again.
            NotificationLaunch.pending.value = null
            markRead(prefs, push, listOf(dto.id))
            onOpen(notificationTarget(dto.kind, prefs.userRole))
        }
    }

    // Planificateur : enchaîne bannière → suivante dans la file.
    LaunchedEffect(enabled) {
        // Disabling hides the banner and ends the loop; the queue is left as it is.
        if (!enabled) { visible.value = false; current.value = null; return@LaunchedEffect }
        while (true) {
            // Suspends until the queue has at least one item; snapshotFlow re-reads the snapshot
            // list each time it changes.
            snapshotFlow { queue.firstOrNull() }.filterNotNull().first()
            delay(250) // petit regroupement des arrivées rapprochées
            val readIds = prefs.readNotifIds
            // Items whose id was already marked read are dropped here. If every queued item was
            // already read, the loop goes back to waiting.
            val batch = queue.toList().filterNot { it.id in readIds }
            queue.clear()
            if (batch.isEmpty()) continue

            // ≥ 3 : une bannière regroupée « N nouvelles notifications » ; tap → centre.
            current.value = if (batch.size >= 3) {
                // The synthetic summary uses the negated batch size as its id, so markRead, which
                // keeps only positive ids, never records it. Its ref carries the real ids joined
                // by commas. With 4 items, for example, the id is -4, the body shows the first 3
                // titles, and ref holds all 4 ids.
                NotificationDto(
                    -batch.size,
                    "${batch.size} nouvelles notifications",
                    batch.take(3).joinToString(" · ") { it.titre },
                    "autre",
                    kind = "groupe",
                    ref = batch.joinToString(",") { it.id.toString() },
                )
            } else {
                // 1 ou 2 : affichage individuel (la 2ᵉ est remise en file pour le passage suivant).
                val head = batch.first()
                // The second item is added after the queue was cleared, so it is at the front when
                // the next pass starts and may join any items that arrive during the 250 ms wait.
                if (batch.size == 2) queue.add(batch[1])
                head
            }
            visible.value = true
            // Affichage 6 s, en pause tant que la bannière est tenue.
            var remaining = 6_000
            // Counts down in 100 ms steps, skipping a step while the banner is held. The loop also
            // ends early as soon as a tap or dismissal sets visible to false.
            while (visible.value && remaining > 0) {
                delay(100)
                if (!holding.value) remaining -= 100
            }
            visible.value = false
            // 320 ms is longer than the 260 ms exit slide and the 200 ms fade, so current stays
            // set while the banner animates out.
            delay(320) // laisse l'animation de sortie se jouer
            current.value = null
        }
    }

    val shown = current.value
    Box(
        Modifier
            .fillMaxWidth()
            .zIndex(20f)
            .statusBarsPadding()
            .padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The slide offsets of -it * 2 move the banner twice its own height above the top of the
        // box, so it starts and ends fully out of view.
        AnimatedVisibility(
            visible = enabled && visible.value && shown != null,
            enter = slideInVertically(spring(dampingRatio = 0.5f, stiffness = 400f)) { -it * 2 } +
                fadeIn(tween(180)),
            exit = slideOutVertically(tween(260)) { -it * 2 } + fadeOut(tween(200)),
        ) {
            // Once the scheduler has set current to null, the content draws nothing during any
            // remaining exit frames.
            val dto = shown ?: return@AnimatedVisibility
            InAppBanner(
                dto = dto,
                onOpen = {
                    val ids = if (dto.category == "groupe") {
                        // A grouped banner marks every id listed in ref as read; ids that fail to
                        // parse are skipped.
                        dto.ref.orEmpty().split(',').mapNotNull { it.toIntOrNull() }
                    } else {
                        listOf(dto.id)
                    }
                    markRead(prefs, push, ids)
                    visible.value = false
                    onOpen(
                        if (dto.category == "groupe") "Notifications"
                        else notificationTarget(dto.category, prefs.userRole),
                    )
                },
                onDismiss = { visible.value = false },
                onHold = { holding.value = it },
            )
        }
    }
}

/** Bannière : glisser pour ignorer, toucher pour ouvrir. */
@Composable
private fun InAppBanner(
    dto: NotificationDto,
    onOpen: () -> Unit,
    onDismiss: () -> Unit,
    onHold: (Boolean) -> Unit,
) {
    val style = notificationStyle(dto.category)
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // Offsets are keyed by the notification id, so a new banner always starts at rest even if the
    // previous one was dragged away.
    val offsetX = remember(dto.id) { Animatable(0f) }
    val offsetY = remember(dto.id) { Animatable(0f) }
    // Past a horizontal drag of 110 dp the banner is dismissed; the 36 dp slack adds a small
    // vertical drift to the fly-out.
    val threshold = with(density) { 110.dp.toPx() }
    val slack = with(density) { 36.dp.toPx() }
    val shape = RoundedCornerShape(18.dp)

    Row(
        // Glisser au-delà du seuil referme ; toucher ouvre.
        Modifier
            .widthIn(max = 560.dp)
            .fillMaxWidth()
            .graphicsLayer {
                translationX = offsetX.value
                translationY = offsetY.value
                // Fades with horizontal distance. At exactly the threshold, alpha is 1 - 1/2.6,
                // about 0.62, and it never drops below 0.2.
                alpha = (1f - abs(offsetX.value) / (threshold * 2.6f)).coerceIn(0.2f, 1f)
            }
            .shadow(14.dp, shape, ambientColor = Color(0x550B2A5B), spotColor = Color(0x440B2A5B))
            .clip(shape)
            .background(NativePalette.surface)
            .border(1.dp, style.color.copy(alpha = 0.22f), shape)
            .pointerInput(dto.id) {
                // onDragStart reports holding, which pauses the six-second timer in the host until
                // the drag ends or is cancelled.
                detectDragGestures(
                    onDragStart = { onHold(true) },
                    onDrag = { change, drag ->
                        // Le drag suit le doigt sur les deux axes.
                        change.consume()
                        scope.launch {
                            offsetX.snapTo(offsetX.value + drag.x)
                            offsetY.snapTo(offsetY.value + drag.y)
                        }
                    },
                    onDragEnd = {
                        onHold(false)
                        scope.launch {
                            // The fly-out goes to twice the threshold in the drag direction, with
                            // Y doubled plus slack. onDismiss runs only after both animations have
                            // joined, so the banner leaves the screen before it is hidden.
                            if (abs(offsetX.value) > threshold) {
                                val dir = if (offsetX.value >= 0) 1f else -1f
                                val t1 = launch { offsetX.animateTo(dir * threshold * 2f, tween(160)) }
                                val t2 = launch { offsetY.animateTo(offsetY.value * 2f + slack * dir, tween(160)) }
                                t1.join(); t2.join()
                                onDismiss()
                            } else {
                                // Short drags spring back to the origin on both axes at the same
                                // time.
                                launch { offsetX.animateTo(0f, spring()) }
                                launch { offsetY.animateTo(0f, spring()) }
                            }
                        }
                    },
                    onDragCancel = {
                        onHold(false)
                        scope.launch {
                            launch { offsetX.animateTo(0f, spring()) }
                            launch { offsetY.animateTo(0f, spring()) }
                        }
                    },
                )
            }
            .clickable(role = Role.Button, onClick = onOpen)
            .semantics {
                // The polite live region lets accessibility services read the category label and
                // title when the banner appears, without interrupting current speech.
                contentDescription = "${style.label} : ${dto.titre}"
                liveRegion = LiveRegionMode.Polite
            }
            .padding(start = 12.dp, end = 6.dp, top = 12.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Pastille d'icône sur teinte douce.
        Box(
            Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(NativePalette.soft(style.color)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(style.icon, null, Modifier.size(22.dp), tint = NativePalette.ink(style.color))
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    style.label.uppercase(),
                    color = NativePalette.ink(style.color),
                    fontWeight = FontWeight.Bold,
                    fontSize = 10.sp,
                    letterSpacing = 0.6.sp,
                )
                Box(Modifier.size(3.dp).clip(CircleShape).background(NativePalette.muted))
                Text(
                    "À l'instant",
                    color = NativePalette.muted,
                    fontSize = 10.sp,
                )
            }
            // A blank title falls back to the app name so the bold line is never empty.
            Text(
                dto.titre.ifBlank { "Edu Manage Pro" },
                color = NativePalette.text,
                fontWeight = FontWeight.Bold,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The body line is left out entirely when blank, which keeps short notifications
            // compact.
            if (dto.corps.isNotBlank()) {
                Text(
                    dto.corps,
                    color = NativePalette.muted,
                    fontSize = 12.5.sp,
                    maxLines = 2,
                    lineHeight = 16.sp,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // This close button calls the same dismissal as a swipe; it hides the banner without
        // marking the item read.
        Box(
            Modifier.size(32.dp).clip(CircleShape).clickable(role = Role.Button, onClick = onDismiss),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Rounded.Close, "Fermer", Modifier.size(18.dp), tint = NativePalette.muted)
        }
    }
}

/**
 * Zero and negative ids, such as the grouped banner's synthetic id, are dropped. If nothing is
 * left, neither preferences nor the push service are touched.
 */
private fun markRead(prefs: AppPreferences, push: PushService, ids: Collection<Int>) {
    val real = ids.filter { it > 0 }
    if (real.isEmpty()) return
    // The new ids are added to the stored read ids, which the scheduler consults to skip items
    // that were already opened.
    prefs.readNotifIds = prefs.readNotifIds + real
    push.markChanged()
}

/** Pastille numérique (compteur d'onglet / à-traiter au tableau des tâches). */
@Composable
fun NativeCountBadge(count: Int, color: Color = NativePalette.pink) {
    // Zero or negative counts render nothing at all.
    if (count <= 0) return
    // The minimum width of 18 dp keeps a single digit inside a circle, and longer text widens it
    // into a pill.
    Box(
        Modifier.height(18.dp).widthIn(min = 18.dp)
            .clip(CircleShape).background(color).padding(horizontal = 5.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Counts above 99 show "99+", so the badge never grows past three characters.
        Text(
            if (count > 99) "99+" else count.toString(),
            color = Color.White,
            fontWeight = FontWeight.Bold,
            fontSize = 10.sp,
        )
    }
}
