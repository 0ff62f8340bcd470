/*
 * Renders the server-driven home dashboard: a hero header, then a centered content column with an
 * optional caller header, quick-access entries, the context bar, status notices, an optional sync
 * status card and the dashboard blocks. The available width chooses the layout. Below 760dp the
 * blocks stack one per line; at 760dp or more, dashRows groups them into rows of equal-width
 * columns. Every user action goes back to the caller through the callbacks, and scrolling uses the
 * caller's ScrollState.
 */
package com.dortarel.edumanage.ui.native_

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dortarel.edumanage.data.network.DashAction
import com.dortarel.edumanage.data.network.DashboardResponse
import com.dortarel.edumanage.data.network.MenuNode
import com.dortarel.edumanage.data.sync.SyncEngine
import com.dortarel.edumanage.data.sync.SyncScheduler
import com.dortarel.edumanage.ui.screens.offline.SyncStatusCard
import org.koin.compose.getKoin

@Composable
internal fun ServerDashboardBodyImpl(
    scroll: ScrollState,
    data: DashboardResponse?,
    person: NativePerson,
    photo: String,
    schoolName: String,
    schoolLogo: String,
    unread: Int,
    onNotifications: () -> Unit,
    onAction: (DashAction) -> Unit,
    header: (@Composable () -> Unit)?,
    menu: List<MenuNode>,
    onMenuEntry: (MenuNode) -> Unit,
    onYear: (String) -> Unit,
    onSchool: (Int?) -> Unit,
    offline: Boolean,
    error: String?,
    onRetry: () -> Unit,
    onOfflineSpace: (() -> Unit)?,
    loading: Boolean,
) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The same 760dp value also caps the content width in narrow mode, so a 700dp screen gets
        // the stacked layout and a 900dp screen gets rows.
        val isWide = maxWidth >= 760.dp
        Column(Modifier.fillMaxSize().verticalScroll(scroll)) {
            DashHeroView(
                data = data,
                person = person,
                photo = photo,
                schoolName = schoolName,
                schoolLogo = schoolLogo,
                unread = unread,
                onNotifications = onNotifications,
                onAction = onAction,
            )
            // On a wide screen the content stays centered and stops growing at 1180dp, so a 1400dp
            // window leaves side margins of about 110dp each.
            Column(
                Modifier
                    .widthIn(max = if (isWide) 1180.dp else 760.dp)
                    .fillMaxWidth()
                    .align(Alignment.CenterHorizontally)
                    .padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                header?.invoke()
                if (menu.isNotEmpty()) {
                    DashQuickAccess(
                        menu = menu,
                        onMenuEntry = onMenuEntry,
                    )
                }
                DashContextBar(
                    data = data,
                    onYear = onYear,
                    onSchool = onSchool,
                )
                // This notice is shown whenever the last fetch failed but earlier data is still on
                // screen, so it does not depend on error.
                if (offline) {
                    NativeNotice(
                        "Dernières données reçues affichées : le serveur de l'établissement " +
                            "n'a pas pu être joint (réseau ou serveur lent). Nouvelle tentative automatique."
                    )
                }
                // An error is shown only when nothing has loaded; if cached data exists, the
                // offline notice above covers the failure instead.
                if (error != null && data == null) {
                    NativeNotice(error, isError = true, onRetry = onRetry)
                }
                // The sync services are looked up from Koin only when the caller supplies this
                // callback, so screens without an offline space never resolve them.
                onOfflineSpace?.let { openOfflineSpace ->
                    val koin = getKoin()
                    val health by remember { koin.get<SyncScheduler>() }.health.collectAsState()
                    val syncState by remember { koin.get<SyncEngine>() }.state.collectAsState()
                    val syncEngine = remember { koin.get<SyncEngine>() }
                    // Recount pending and blocked items whenever the sync queue changes.
                    val issueCount = remember(syncState.revision) {
                        // For example, 2 unsent items plus 1 blocked item gives 3, which is enough
                        // to show the card even while online.
                        syncEngine.unsentCount() + syncEngine.blockedCount()
                    }
                    // Any one condition shows the card: a failed refresh, a load error with no
                    // data, the scheduler reporting no connection, or queued or blocked sync
                    // items.
                    if (offline || (error != null && data == null) || !health.online || issueCount > 0) {
                        SyncStatusCard(openOfflineSpace)
                    }
                }
                // The placeholder appears only on the first load; a refresh that already has data
                // keeps the current blocks visible.
                if (loading && data == null) NativeLoading(4)
                // Keyed per context, year and structure: blocks are recreated on a
                // page switch but kept when the same page is fetched again.
                androidx.compose.runtime.key(
                    data?.context, data?.annee, data?.structureId
                ) {
                    // A null response or a missing block list renders nothing here instead of
                    // failing.
                    val blocs = data?.blocs.orEmpty()
                    if (!isWide) {
                        blocs.forEachIndexed { index, bloc ->
                            Box(Modifier.homeReveal(index)) {
                                DashBlockView(bloc, onAction)
                            }
                        }
                    } else {
                        // In the row layout the row position is passed instead, so all blocks in
                        // one row share the same reveal index.
                        dashRows(blocs).forEachIndexed { rowIndex, row ->
                            if (row.size == 1) {
                                Box(Modifier.homeReveal(rowIndex)) {
                                    DashBlockView(
                                        bloc = row[0],
                                        onAction = onAction,
                                        fullWidth = true,
                                    )
                                }
                            } else {
                                Row(
                                    Modifier
                                        .fillMaxWidth()
                                        .homeReveal(rowIndex),
                                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    row.forEach { bloc ->
                                        Column(
                                            Modifier.weight(1f),
                                            verticalArrangement = Arrangement.spacedBy(10.dp),
                                        ) {
                                            DashBlockView(bloc, onAction)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
