/*
 * Renders server-described pages of a module, with the finance space as one instance, as native
 * Compose screens. ServerPageScreen keeps a stack of FinRoute entries and loads the top route's
 * page with finPage whenever the route or a refresh counter changes. It then draws the page's
 * filters, action chips and blocks, and some 404 failures switch to a WebModuleScreen fallback.
 * User input comes back through three functions: go moves within the stack, handle dispatches a
 * DashAction, and runWrite posts an action and then bumps the refresh counter so the page reloads.
 * These functions share the screen's state holders, which are passed to them by reference.
 */
package com.dortarel.edumanage.ui.screens.finance

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.EditNote
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.FilterList
import androidx.compose.material.icons.rounded.Numbers
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.network.ApiHttpException
import com.dortarel.edumanage.data.network.DashAction
import com.dortarel.edumanage.data.network.DashBlock
import com.dortarel.edumanage.data.network.DashChamp
import com.dortarel.edumanage.data.network.DashFiltre
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.FinPageResponse
import com.dortarel.edumanage.data.network.MenuNode
import com.dortarel.edumanage.data.network.finAction
import com.dortarel.edumanage.data.network.finPage
import com.dortarel.edumanage.data.network.userFacingMessage
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.ui.native_.NativeButton
import com.dortarel.edumanage.ui.native_.DashBlockView
import com.dortarel.edumanage.ui.native_.NativeCard
import com.dortarel.edumanage.ui.native_.NativeLoading
import com.dortarel.edumanage.ui.native_.NativeNotice
import com.dortarel.edumanage.ui.native_.NativePage
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.native_.NativeTitle
import com.dortarel.edumanage.ui.native_.nativeHexColor
import com.dortarel.edumanage.ui.nav.PlatformBackHandler
import com.dortarel.edumanage.ui.nav.rememberScreenState
import com.dortarel.edumanage.ui.screens.WebModuleScreen
import com.dortarel.edumanage.ui.screens.menuIcon
import com.dortarel.edumanage.ui.screens.nativeScreenFor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.koin.compose.getKoin

/**
 * Route de l'espace Finances : un `slug` et ses paramètres.
 */
private data class FinRoute(
    val slug: String,
    val params: Map<String, String>,
)

/** Addressed route for the finance space ("fin:<slug>?p=1&date=..."). */
internal fun finLabel(slug: String, query: String = ""): String =
    "fin:$slug" + if (query.isNotBlank()) "?$query" else ""

/** External URL → (slug, query) within the finance space, or null. */
fun financeRouteFor(url: String): Pair<String, Map<String, String>>? = FinanceModule.routeFor(url)

/** Finance space page: a [ServerPageScreen] bound to the finance module. */
@Composable
fun FinancePageScreen(
    slug: String,
    initialParams: Map<String, String>,
    onBack: () -> Unit,
    onOpenModule: (nativeKey: String) -> Unit,
) = ServerPageScreen(FinanceModule, slug, initialParams, onBack, onOpenModule)

/**
 * Renders a server-described page of [module] natively, with its own stack of
 * sub-pages; a missing page endpoint falls back to the web module.
 */
@Composable
fun ServerPageScreen(
    module: ServerPageModule,
    slug: String,
    initialParams: Map<String, String>,
    onBack: () -> Unit,
    onOpenModule: (nativeKey: String) -> Unit,
) {
    val koin = getKoin()
    // Dependencies are resolved from Koin once and kept across recompositions by remember.
    val api = remember { koin.get<EduApiClient>() }
    val prefs = remember { koin.get<AppPreferences>() }
    // The scope is tied to this composition, so writes launched by runWrite are cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()

    // The page stack is kept in screen memory, keyed per module and slug.
    val savedStack = rememberScreenState("ServerPage.${module.prefix}.$slug") { listOf(FinRoute(slug, initialParams)) }
    // The working stack is rebuilt from the saved copy when slug changes. The saved state key also
    // includes the slug, so each slug restores its own stack.
    val stack = remember(slug) { mutableStateListOf<FinRoute>().apply { addAll(savedStack.value) } }
    // The effect is keyed on a fresh copy of the list, so every push, pop or replacement that
    // changes the contents writes the stack back to saved state. Because FinRoute is a data class,
    // replacing the top with an equal route does not restart the effect.
    LaunchedEffect(stack.toList()) { savedStack.value = stack.toList() }
    // last() needs a non-empty stack. This file pops only when size is above 1, so the seeded
    // entry always stays.
    val route = stack.last()

    // Holds the last loaded page. It is kept during a reload so the old layout stays visible under
    // a small loader.
    val data = remember { mutableStateOf<FinPageResponse?>(null) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    // A retry counter: incrementing it restarts the load effect even though the route is
    // unchanged.
    val refresh = remember { mutableStateOf(0) }
    // Guards writes, so runWrite ignores a new request while one is in flight.
    val busy = remember { mutableStateOf(false) }
    /** Web page shown instead of the native one (missing endpoint or a web-only link). */
    val webEntry = remember { mutableStateOf<MenuNode?>(null) }
    // The pending question and the action to run after OK. The AlertDialog at the end of this
    // function shows it.
    val confirm = remember { mutableStateOf<Pair<String, () -> Unit>?>(null) }
    val showFilters = remember { mutableStateOf(false) }
    /** True when [webEntry] replaces this failed page, so leaving it also leaves the page. */
    val fallbackWeb = remember { mutableStateOf(false) }

    // The effect reruns on a new top route or a retry. A restart cancels the previous in-flight
    // load before the new one begins.
    LaunchedEffect(route, refresh.value) {
        loading.value = true
        api.finPage(route.slug, route.params, module.apiBase)
            .onSuccess { data.value = it; error.value = null }
            .onFailure { e ->
                val http = e as? ApiHttpException
                // Non-HTTP failures, such as network errors, give a null status and never take the
                // 404 branches below.
                val status = http?.statusCode
                // On the first page, the last entry URL is reused as web fallback when it leads to this slug.
                val entryUrl = ServerPageSupport.lastEntryUrl
                    .takeIf { stack.size == 1 && module.routeFor(it)?.first == route.slug }
                // This can be null when the module gives no web URL for the route, and then no web
                // fallback opens.
                val webUrl = entryUrl ?: module.webUrl(route.slug, route.params)
                // Only a 404 with no application error code is passed to markUnsupported, recorded
                // per module prefix and API root.
                if (status == 404 && http?.errorCode.isNullOrBlank()) {
                    ServerPageSupport.markUnsupported(prefs, module.prefix, api.apiRoot())
                }
                // Any 404 with a web URL opens the web fallback, whether or not it has an error
                // code. fallbackWeb makes closing the web view also leave this page.
                if (status == 404 && webUrl != null) {
                    webEntry.value = MenuNode("${module.prefix}.web", module.defaultTitle, url = webUrl)
                    fallbackWeb.value = true
                }
                // The error is set even when the web fallback opens, so it is still there if that
                // view is cleared without leaving the page.
                error.value = e.userFacingMessage()
                // Drop the layout of another page; keep it only on a failed reload of the same page.
                if (data.value?.page != route.slug) data.value = null
            }
        // This is reached after either branch. A cancelled run may skip it, but the restarted run
        // sets loading again anyway.
        loading.value = false
    }

    // The handler is active only when there is something internal to close; otherwise system back
    // goes to outer handlers. An open web view closes first, then stack entries pop one at a time.
    PlatformBackHandler(webEntry.value != null || stack.size > 1) {
        if (webEntry.value != null) webEntry.value = null else stack.removeAt(stack.lastIndex)
    }

    val entry = webEntry.value
    if (entry != null) {
        // The close callback for the web view. For a fallback it also leaves the failed page, by
        // popping the stack or by calling onBack on the root entry.
        WebModuleScreen(entry, "", {
            webEntry.value = null
            if (fallbackWeb.value) {
                fallbackWeb.value = false
                if (stack.size > 1) stack.removeAt(stack.lastIndex) else onBack()
            }
        })
        // The native page is not composed while the web view is shown, but the remembered state
        // survives for when it closes.
        return
    }

    val page = data.value
    // Pops one sub-page, or leaves the screen when only the root route remains.
    val back = { if (stack.size > 1) stack.removeAt(stack.lastIndex) else onBack() }
    NativePage(
        title = page?.titre?.takeIf { it.isNotBlank() } ?: module.defaultTitle,
        onBack = { back() },
        subtitle = page?.sousTitre,
        actions = {
            page?.filtres?.takeIf { it.isNotEmpty() }?.let {
                IconButton(onClick = { showFilters.value = !showFilters.value }) {
                    Icon(
                        if (showFilters.value) Icons.Rounded.ExpandLess else Icons.Rounded.FilterList,
                        "Filtres",
                        tint = NativePalette.text,
                    )
                }
            }
            // Shown only for a non-blank web URL. With a hub section S and webUrl
            // "comptabilite/x", the entry URL becomes "S/comptabilite/x". Any other URL is used as is.
            page?.webUrl?.takeIf { it.isNotBlank() }?.let { webUrl ->
                IconButton(onClick = {
                    // Prefix the web URL with "<section>/" only when the section is a
                    // hub section and the URL starts with "comptabilite/".
                    val section = route.params["section"]?.takeIf { it in HUB_SECTIONS }
                        ?.takeIf { _ -> webUrl.startsWith("comptabilite/") }
                    webEntry.value = MenuNode(
                        "fin.web",
                        page.titre,
                        url = "${section?.plus("/") ?: ""}$webUrl",
                    )
                }) { Icon(Icons.Rounded.Language, "Web", tint = NativePalette.text) }
            }
        },
    ) {
        // Notices come from runWrite results, as a message plus an isError flag, and go clears
        // them on navigation.
        val currentNotice: Pair<String, Boolean>? = notice.value
        if (currentNotice != null) {
            NativeNotice(currentNotice.first, currentNotice.second)
        }
        // Applying filters calls go with the current slug, so the top entry is replaced rather
        // than pushed. For example, route params {section=x, p=2} with applied values {mois=3}
        // become {mois=3, section=x}, and p is dropped.
        if (page != null && page.filtres.isNotEmpty()) {
            FinFilterSummary(page.filtres, showFilters.value, { showFilters.value = !showFilters.value })
            if (showFilters.value) {
                FinFilters(page.filtres, route.params, { vals ->
                    go(route, stack, notice, route.slug, vals)
                    showFilters.value = false
                })
            }
        }
        // Action chips sit in one horizontally scrolling row, and each one is dispatched through
        // handle.
        if (page != null && page.actions.isNotEmpty()) {
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                for (action: DashAction in page.actions) {
                    FinActionChip(action, {
                        handle(onOpenModule, module, scope, busy, api, route, notice, refresh, confirm, stack, webEntry, action)
                    })
                }
            }
        }
        // A first load with no page shows the loader. A failure with no page shows a notice whose
        // tap bumps refresh. With a page, the stale page stays and any error or reload indicator
        // appears above its blocks.
        if (loading.value && page == null) {
            NativeLoading(5)
        } else if (error.value != null && page == null) {
            val text: String = error.value ?: ""
            NativeNotice(text, true, { refresh.value = refresh.value + 1 })
        } else if (page != null) {
            if (error.value != null) {
                val text: String = error.value ?: ""
                NativeNotice(text, true, { refresh.value = refresh.value + 1 })
            }
            if (loading.value) {
                NativeLoading(1)
            }
            for (block: DashBlock in page.blocs) {
                // Form blocks appear only when the page allows writing; otherwise they are left
                // out entirely. A submit runs the block's actionId through runWrite.
                if (block.type == "formulaire") {
                    if (page.canWrite) {
                        FinFormBlock(block, busy.value, { vals ->
                            val run: () -> Unit = {
                                runWrite(scope, busy, api, route, module, notice, refresh, block.actionId, vals)
                            }
                            // A non-blank confirmation message asks the user before submitting.
                            if (block.confirmation.isBlank()) run() else confirm.value = block.confirmation to run
                        })
                    }
                } else {
                    // Non-form blocks are drawn by DashBlockView, and their actions go through the
                    // same handle dispatch as the chips.
                    DashBlockView(block, { action ->
                        handle(onOpenModule, module, scope, busy, api, route, notice, refresh, confirm, stack, webEntry, action)
                    })
                }
            }
        }
    }

    val pending = confirm.value
    if (pending != null) {
        val (question, run) = pending
        // OK clears the dialog before running the action. Dismissing or Annuler only clears it, so
        // nothing is sent.
        AlertDialog(
            onDismissRequest = { confirm.value = null },
            confirmButton = { TextButton(onClick = { confirm.value = null; run() }) { Text("OK") } },
            dismissButton = { TextButton(onClick = { confirm.value = null }) { Text("Annuler") } },
            title = { Text("Confirmation", fontWeight = FontWeight.Bold) },
            text = { Text(question) },
        )
    }
}

// --- navigation state ---

private fun go(
    route: FinRoute,
    stack: androidx.compose.runtime.snapshots.SnapshotStateList<FinRoute>,
    notice: androidx.compose.runtime.MutableState<Pair<String, Boolean>?>,
    targetSlug: String,
    targetParams: Map<String, String>,
) {
    // Keep the current section when the target doesn't set one.
    val section = route.params["section"]
    // A section on the current route carries over unless the target sets its own. For example,
    // current {section=x} with target {id=5} gives {id=5, section=x}, while a target {section=y}
    // keeps y.
    val params = if (section != null && !targetParams.containsKey("section")) targetParams + ("section" to section)
    else targetParams
    // Clearing the notice stops a message from the previous page or filter state showing on the
    // new one.
    notice.value = null
    // The same slug, such as a filter change, replaces the top route, so back does not step
    // through old filter states. A different slug pushes a new sub-page.
    if (targetSlug == route.slug) {
        stack[stack.lastIndex] = FinRoute(targetSlug, params)
    } else {
        stack.add(FinRoute(targetSlug, params))
    }
}

/**
 * Posts an action for the current route and reports the result as a notice. On success it bumps
 * refresh so the page reloads.
 */
private fun runWrite(
    scope: CoroutineScope,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    api: EduApiClient,
    route: FinRoute,
    module: ServerPageModule,
    notice: androidx.compose.runtime.MutableState<Pair<String, Boolean>?>,
    refresh: androidx.compose.runtime.MutableState<Int>,
    action: String,
    values: Map<String, String>,
    onDone: () -> Unit = {},
) {
    // A second tap while a write runs is dropped rather than queued.
    if (busy.value) return
    busy.value = true
    scope.launch {
        // Form values override route params with the same key. For example, {section=x, id=1} plus
        // {id=2, montant=5} sends {section=x, id=2, montant=5}.
        api.finAction(route.slug, action, route.params + values, module.apiBase)
            .onSuccess {
                // The server's message is shown as a non-error notice, and the counter bump makes
                // the load effect fetch the page again.
                notice.value = it.message to false
                refresh.value++
                onDone()
            }
            .onFailure { notice.value = it.userFacingMessage() to true }
        // The busy flag is reset after both success and failure.
        busy.value = false
    }
}

/**
 * Dispatches a DashAction by checking its key prefix first, "post:" and then "native:", and only
 * after that its URL.
 */
private fun handle(
    onOpenModule: (String) -> Unit,
    module: ServerPageModule,
    scope: CoroutineScope,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    api: EduApiClient,
    route: FinRoute,
    notice: androidx.compose.runtime.MutableState<Pair<String, Boolean>?>,
    refresh: androidx.compose.runtime.MutableState<Int>,
    confirm: androidx.compose.runtime.MutableState<Pair<String, () -> Unit>?>,
    stack: androidx.compose.runtime.snapshots.SnapshotStateList<FinRoute>,
    webEntry: androidx.compose.runtime.MutableState<MenuNode?>,
    action: DashAction,
) {
    val key = action.key.orEmpty()
    val url = action.url.orEmpty()
    when {
        key.startsWith("post:") -> {
            // For "post:valider?x=1" the action is "valider" and "x=1" goes to parseQuery. For
            // "post:valider" the query part is the empty default.
            val target = key.removePrefix("post:")
            val run = {
                runWrite(scope, busy, api, route, module, notice, refresh,
                    target.substringBefore('?'), parseQuery(target.substringAfter('?', "")))
            }
            val question = action.confirmation.orEmpty()
            // A non-blank confirmation delays the write until the user taps OK in the dialog.
            if (question.isNotBlank()) confirm.value = question to run else run()
        }
        key.startsWith("native:") -> onOpenModule(key.removePrefix("native:"))
        else -> if (url.isNotBlank()) {
            // The precedence is an internal route of this module (navigated with go), then a
            // native screen, then the web module. A URL containing "web=1" skips the native
            // lookup.
            val internal = module.routeFor(url)
            val nativeKey = if (!url.contains("web=1")) {
                nativeScreenFor(MenuNode("", action.label, url = url))
            } else null
            when {
                internal != null -> go(route, stack, notice, internal.first, internal.second)
                nativeKey != null -> onOpenModule(nativeKey)
                // No native target: open the link in the web module.
                else -> webEntry.value = MenuNode("fin.web", action.label, url = url)
            }
        }
    }
}

// --- building blocks ---

@Composable
private fun FinActionChip(action: DashAction, onClick: () -> Unit) {
    // A missing couleur, or one that nativeHexColor cannot use, falls back to blue.
    val color = action.couleur?.let { nativeHexColor(it, NativePalette.blue) } ?: NativePalette.blue
    Row(
        Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(NativePalette.soft(color))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A blank icon name is replaced by "circle" before menuIcon is called.
        Icon(menuIcon(action.icone.ifBlank { "circle" }), null, Modifier.size(16.dp), tint = NativePalette.ink(color))
        Text(
            action.label,
            color = NativePalette.ink(color),
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

/**
 * Summarises the filter values the server sent, not unapplied edits. A select shows the label of
 * the option matching its valeur and is dropped if none matches; other types show the raw value.
 * Blank entries are skipped and the rest are joined with a middle dot.
 */
@Composable
private fun FinFilterSummary(filtres: List<DashFiltre>, open: Boolean, onToggle: () -> Unit) {
    // Shows the chosen option labels (or typed values) of the active filters.
    val summary = filtres.mapNotNull { filtre ->
        val shown = if (filtre.type == "select") {
            filtre.options.firstOrNull { it.valeur == filtre.valeur }?.label
        } else filtre.valeur
        shown?.takeIf { it.isNotBlank() }
    }.joinToString(" \u00b7 ")
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(NativePalette.surface)
            .border(1.dp, NativePalette.line, RoundedCornerShape(12.dp))
            .clickable(role = Role.Button, onClick = onToggle)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.Tune, null, Modifier.size(18.dp), tint = NativePalette.blue)
        // With no active filter the summary is blank, and the plain "Filtres" label is shown
        // instead.
        Text(
            summary.ifBlank { "Filtres" },
            Modifier.weight(1f),
            color = NativePalette.text,
            fontSize = 13.sp,
            maxLines = 2,
        )
        Text(
            if (open) "Fermer" else "Modifier",
            color = NativePalette.blue,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
private fun FinFilters(
    filtres: List<DashFiltre>,
    params: Map<String, String>,
    onApply: (Map<String, String>) -> Unit,
) {
    // Edits start from the server's current values and reset whenever a reload brings a new filter
    // list.
    val values = remember(filtres) {
        mutableStateMapOf<String, String>().apply { filtres.forEach { put(it.cle, it.valeur) } }
    }
    NativeCard {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            filtres.forEach { filtre ->
                when (filtre.type) {
                    "select" -> FinPicker(
                        filtre.label,
                        values[filtre.cle] ?: "",
                        filtre.options.map { it.valeur to it.label },
                        { values[filtre.cle] = it },
                        Icons.Rounded.FilterList,
                    )
                    "date" -> {
                        // Date input is cut to 10 characters, and the field is flagged as an error
                        // while a non-blank value fails finIsDate.
                        val current = values[filtre.cle] ?: ""
                        FinField(
                            current,
                            { values[filtre.cle] = it.take(10) },
                            filtre.label + " (AAAA-MM-JJ)",
                            Icons.Rounded.CalendarMonth,
                            isError = current.isNotBlank() && !finIsDate(current),
                        )
                    }
                    else -> FinField(
                        values[filtre.cle] ?: "",
                        { values[filtre.cle] = it },
                        filtre.label,
                        Icons.Rounded.Search,
                    )
                }
            }
            // Only blank values and date values that fail finIsDate are left out of the applied
            // map. Since go replaces the params, a cleared filter disappears from the route.
            NativeButton("Appliquer", {
                // Blank values and malformed dates are left out.
                onApply(values.filterValues { it.isNotBlank() }.filter { (key, value) ->
                    filtres.firstOrNull { it.cle == key }?.type != "date" || finIsDate(value)
                })
            })
        }
    }
}

@Composable
private fun FinFormBlock(block: DashBlock, busy: Boolean, onSubmit: (Map<String, String>) -> Unit) {
    // Values are seeded from every champ, including hidden "cache" ones, so those are submitted
    // although they are never shown.
    val values = remember(block) {
        mutableStateMapOf<String, String>().apply { block.champs.forEach { put(it.cle, it.valeur) } }
    }
    // This is false until a submit attempt, so required-field errors appear only after the first
    // tap.
    val missing = remember(block) { mutableStateOf(false) }
    if (block.titre.isNotBlank()) NativeTitle(block.titre)
    NativeCard {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            block.champs.filter { it.type != "cache" }.forEach { champ ->
                FinChampInput(
                    champ,
                    values[champ.cle] ?: "",
                    missing.value && champ.requis && values[champ.cle].isNullOrBlank(),
                ) { values[champ.cle] = it }
            }
            if (missing.value) {
                Text("Complétez les champs obligatoires.", color = NativePalette.pink, fontSize = 12.sp)
            }
            NativeButton(
                block.bouton.ifBlank { "Enregistrer" },
                {
                    // The check is recomputed on each tap and counts hidden required fields too. A
                    // blank hidden required field therefore blocks submission with no visible
                    // field marked.
                    missing.value = block.champs.any { it.requis && values[it.cle].isNullOrBlank() }
                    // A plain copy of the state map is passed, so later edits don't change the
                    // submitted values.
                    if (!missing.value) onSubmit(values.toMap())
                },
                enabled = !busy,
                loading = busy,
            )
        }
    }
}

@Composable
private fun FinChampInput(champ: DashChamp, value: String, isError: Boolean, onChange: (String) -> Unit) {
    // Required fields get " *" on their label, but the bool switch shows the bare label.
    val label = champ.label + if (champ.requis) " *" else ""
    // Numbers turn commas into dots and drop every character that is not a digit or a dot, so "-1
    // 234,5" becomes "1234.5" and the sign is lost. Bool is stored as "1" or "0": any other value
    // shows unchecked, and a tap on the row sets "1". Date input is cut to 10 characters.
    when (champ.type) {
        "nombre" -> FinField(
            value,
            { raw -> onChange(raw.replace(',', '.').filter { it.isDigit() || it == '.' }) },
            label,
            Icons.Rounded.Numbers,
            keyboardType = KeyboardType.Decimal,
            helper = champ.aide.takeIf { it.isNotBlank() },
            isError = isError,
        )
        "select" -> FinPicker(
            label,
            value,
            champ.options.map { it.valeur to it.label },
            onChange,
            Icons.Rounded.FilterList,
        )
        "bool" -> Row(
            Modifier
                .fillMaxWidth()
                .clickable { onChange(if (value == "1") "0" else "1") }
                .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label column takes the remaining width so the switch stays at the right edge.
            Column(Modifier.weight(1f)) {
                Text(champ.label, color = NativePalette.text, fontSize = 14.sp)
                if (champ.aide.isNotBlank()) {
                    Text(champ.aide, color = NativePalette.muted, fontSize = 11.sp)
                }
            }
            Switch(
                checked = value == "1",
                onCheckedChange = { onChange(if (it) "1" else "0") },
                colors = SwitchDefaults.colors(checkedTrackColor = NativePalette.blue),
            )
        }
        "date" -> FinField(
            value,
            { onChange(it.take(10)) },
            "$label (AAAA-MM-JJ)",
            Icons.Rounded.CalendarMonth,
            isError = isError || value.isNotBlank() && !finIsDate(value),
        )
        "zone" -> OutlinedTextField(
            value,
            onChange,
            Modifier.fillMaxWidth().heightIn(min = 110.dp),
            label = { Text(label, fontSize = 13.sp) },
            isError = isError,
            shape = RoundedCornerShape(12.dp),
        )
        else -> FinField(
            value,
            onChange,
            label,
            Icons.Rounded.EditNote,
            helper = champ.aide.takeIf { it.isNotBlank() },
            isError = isError,
        )
    }
}
