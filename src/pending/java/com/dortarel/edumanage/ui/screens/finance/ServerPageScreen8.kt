/*
 * Renders the body of a server-driven finance page inside a column: an optional notice, a
 * collapsible filter panel, a horizontally scrolling row of action chips, and then the page's
 * blocks or a loading or error placeholder. The instance serves as the column's content lambda.
 * Every callback it builds closes over the state holders passed into it, so clicks, form
 * submissions and filter changes only write to those states or call the ServerPageScreen$go,
 * ServerPageScreen$handle and ServerPageScreen$runWrite helpers. Callbacks are cached in the
 * composition's slot table and rebuilt only when their keyed inputs change. Each conditional
 * section sits in its own replace group, so a section appearing or disappearing does not shift the
 * slots of the sections after it.
 */
package com.dortarel.edumanage.ui.screens.finance

import androidx.compose.foundation.ScrollKt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.ComposedModifierKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.Dp

import com.dortarel.edumanage.data.network.DashAction
import com.dortarel.edumanage.data.network.DashBlock
import com.dortarel.edumanage.data.network.DashFiltre
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.FinPageResponse
import com.dortarel.edumanage.data.network.MenuNode
import com.dortarel.edumanage.ui.native_.NativeDesignKt
import com.dortarel.edumanage.ui.native_.NativeServerDashboardKt

import kotlinx.coroutines.CoroutineScope

/**
 * Holds the page data, the current route, the navigation stack and mutable states owned by the
 * caller. Reading any of these states during invoke makes this content recompose when they change.
 * page may be null while the first load runs or after it fails, and every section checks it before
 * reading filtres, actions or blocs.
 */
internal class ServerPageScreen8(
    private val page: FinPageResponse?,
    private val route: FinRoute,
    private val stack: SnapshotStateList<FinRoute>,
    private val noticeState: MutableState<Pair<String, Boolean>?>,
    private val showFiltersState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val api: EduApiClient,
    private val module: ServerPageModule,
    private val onOpenModule: (String) -> Unit,
    private val busyState: MutableState<Boolean>,
    private val refreshState: MutableState<Int>,
    private val confirmState: MutableState<Pair<String, () -> Unit>?>,
    private val webEntryState: MutableState<MenuNode?>,
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    /**
     * Emits the column content in a fixed order: notice, filters, actions, then blocks. composer
     * and changed are the composition context and the change flags supplied by the calling column.
     */
    override fun invoke(
        columnScope: ColumnScope,
        composer: Composer,
        changed: Int
    ) {
        // When the change flags report nothing new and the composer permits skipping, the
        // previously emitted content is kept and nothing below runs.
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(351513609, changed, -1, "com.dortarel.edumanage.ui.screens.finance.ServerPageScreen.<anonymous> (FinancePageScreen.kt:230)")
        }
        // The notice is a pair of message text and a boolean flag, and null means no notice is
        // shown.
        val notice: Pair<String, Boolean>? = noticeState.value
        composer.startReplaceGroup(-1497837499)
        if (notice != null) {
            NativeDesignKt.NativeNotice(notice.first, notice.second, null, composer, 0, 4)
        }
        composer.endReplaceGroup()
        // Filtres
        composer.startReplaceGroup(-1497835057)
        // The filter section is left out entirely when there is no page or the page declares no
        // filters, so an empty list shows neither the summary nor the panel.
        if (page != null && page.filtres.isNotEmpty()) {
            val filtres: List<DashFiltre> = page.filtres
            val showFilters: Boolean = showFiltersState.value
            composer.startReplaceGroup(5004770)
            val toggleState: MutableState<Boolean> = showFiltersState
            // The toggle lambda is stored once and reused on every recomposition. It flips
            // showFiltersState: for example, false becomes true, and the panel below appears on
            // the next pass.
            var toggle: Any? = composer.rememberedValue()
            if (toggle === Composer.Empty) {
                toggle = { toggleState.value = !toggleState.value }
                composer.updateRememberedValue(toggle)
            }
            val onToggle = toggle as () -> Unit
            composer.endReplaceGroup()
            FinFilterSummary(
                filtres,
                showFilters,
                onToggle,
                composer,
                384
            )
            // The state is read again here so the panel follows the current toggle value. The
            // panel starts from the route's params as its current values.
            if (showFiltersState.value) {
                val filtresShown: List<DashFiltre> = page.filtres
                val values: Map<String, String> = route.params
                composer.startReplaceGroup(-1224400529)
                // The apply callback is rebuilt only when the route instance or the stack changes,
                // so applying filters targets the route currently shown.
                val invalid = composer.changedInstance(route) or composer.changed(stack)
                val routeCaptured: FinRoute = route
                val stackCaptured: SnapshotStateList<FinRoute> = stack
                val noticeCaptured: MutableState<Pair<String, Boolean>?> = noticeState
                val showFiltersCaptured: MutableState<Boolean> = showFiltersState
                var remembered: Any? = composer.rememberedValue()
                if (invalid || remembered === Composer.Empty) {
                    // Applying calls ServerPageScreen$go with the current route's slug and the
                    // chosen filter map, then closes the panel by setting showFiltersState to
                    // false.
                    val onApply: (Map<String, String>) -> Unit = { filters: Map<String, String> ->
                        `ServerPageScreen$go`(
                            routeCaptured,
                            stackCaptured,
                            noticeCaptured,
                            routeCaptured.slug,
                            filters
                        )
                        showFiltersCaptured.value = false
                    }
                    remembered = onApply
                    composer.updateRememberedValue(remembered)
                }
                val onApply = remembered as (Map<String, String>) -> Unit
                composer.endReplaceGroup()
                FinFilters(filtresShown, values, onApply, composer, 0)
            }
        }
        composer.endReplaceGroup()
        // Actions
        composer.startReplaceGroup(-1497825371)
        // Action chips appear only when the page exists and lists at least one action.
        if (page != null && page.actions.isNotEmpty()) {
            // The row fills the width and scrolls horizontally, so any number of chips fits on one
            // line. Chips are spaced 8 dp apart and aligned to the top.
            val modifier: Modifier = ScrollKt.horizontalScroll(
                SizeKt.fillMaxWidth(Modifier, 0f),
                ScrollKt.rememberScrollState(0, composer, 0, 1),
                true,
                null,
                false
            )
            val horizontal: Arrangement.Horizontal = Arrangement.spacedBy(Dp(8f))
            ComposerKt.sourceInformationMarkerStart(composer, 693286680, "CC(Row)P(2,1,3)99@5124L58,100@5187L130:Row.kt#2w3rfo")
            val policy: MeasurePolicy = RowKt.rowMeasurePolicy(horizontal, Alignment.Top, composer, 6)
            ComposerKt.sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)79@3206L23,82@3357L359:Layout.kt#80mrfh")
            val compositeKeyHash: Int = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
            val localMap: CompositionLocalMap = composer.currentCompositionLocalMap
            val materialized: Modifier = ComposedModifierKt.materializeModifier(composer, modifier)
            val constructor: () -> ComposeUiNode = ComposeUiNode.Constructor
            ComposerKt.sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)355@14017L9:Composables.kt#9igjgp")
            // The row node needs a compatible applier; otherwise invalidApplier stops composition.
            if (composer.applier !is Applier<*>) {
                ComposablesKt.invalidApplier()
            }
            composer.startReusableNode()
            // On the first composition a new layout node is created. On later passes the existing
            // node is reused, and only its measure policy, locals, key hash and modifier are
            // updated.
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            val updater = Updater<ComposeUiNode>(composer)
            updater.set(policy, ComposeUiNode.SetMeasurePolicy)
            updater.set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
            val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
            // The composite key hash is pushed to the node only when the node is new or the hash
            // differs from the one stored last time, which avoids redundant node updates.
            if (composer.inserting || composer.rememberedValue() != compositeKeyHash) {
                composer.updateRememberedValue(compositeKeyHash)
                composer.apply(compositeKeyHash, setCompositeKeyHash)
            }
            updater.set(materialized, ComposeUiNode.SetModifier)
            ComposerKt.sourceInformationMarkerStart(composer, -407735110, "C101@5232L9:Row.kt#2w3rfo")
            composer.startReplaceGroup(-92949790)
            // Each chip gets its own group and cached click handler, keyed on the action itself as
            // well as the shared dependencies. Replacing an action therefore rebuilds its handler.
            for (action: DashAction in page.actions) {
                composer.startReplaceGroup(-1224400529)
                val invalid = composer.changedInstance(scope) or composer.changedInstance(api) or
                    composer.changedInstance(route) or composer.changedInstance(module) or
                    composer.changed(onOpenModule) or composer.changed(stack) or composer.changedInstance(action)
                var remembered: Any? = composer.rememberedValue()
                if (invalid || remembered === Composer.Empty) {
                    // A click forwards the action, together with the busy, notice, refresh,
                    // confirm and web-entry states and the navigation inputs, to
                    // ServerPageScreen$handle.
                    val onClick: () -> Unit = {
                        `ServerPageScreen$handle`(
                            onOpenModule,
                            module,
                            scope,
                            busyState,
                            api,
                            route,
                            noticeState,
                            refreshState,
                            confirmState,
                            stack,
                            webEntryState,
                            action
                        )
                    }
                    composer.updateRememberedValue(onClick)
                    remembered = onClick
                }
                val onClick = remembered as () -> Unit
                composer.endReplaceGroup()
                FinActionChip(action, onClick, composer, 0)
            }
            composer.endReplaceGroup()
            ComposerKt.sourceInformationMarkerEnd(composer)
            composer.endNode()
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
        }
        composer.endReplaceGroup()
        // Blocs
        if (loadingState.value && page == null) {
            composer.startReplaceGroup(-1497814791)
            NativeDesignKt.NativeLoading(5, null, composer, 6, 2)
            composer.endReplaceGroup()
        } else if (errorState.value != null && page == null) {
            composer.startReplaceGroup(-1497812755)
            // The elvis fallback only satisfies the type, because this branch is entered only when
            // errorState holds a non-null value.
            val message: String = errorState.value ?: ""
            composer.startReplaceGroup(5004770)
            val refresh: MutableState<Int> = refreshState
            var retry: Any? = composer.rememberedValue()
            if (retry === Composer.Empty) {
                // Retry bumps refreshState, for example from 2 to 3. The lambda is cached once
                // because it always writes to the same state holder.
                retry = { refresh.value = refresh.value + 1 }
                composer.updateRememberedValue(retry)
            }
            val onRetry = retry as () -> Unit
            composer.endReplaceGroup()
            NativeDesignKt.NativeNotice(message, true, onRetry, composer, 432, 0)
            composer.endReplaceGroup()
        } else if (page != null) {
            composer.startReplaceGroup(812557972)
            composer.startReplaceGroup(-1497809056)
            if (errorState.value != null) {
                val message: String = errorState.value ?: ""
                composer.startReplaceGroup(5004770)
                val refresh: MutableState<Int> = refreshState
                var retry: Any? = composer.rememberedValue()
                if (retry === Composer.Empty) {
                    retry = { refresh.value = refresh.value + 1 }
                    composer.updateRememberedValue(retry)
                }
                val onRetry = retry as () -> Unit
                composer.endReplaceGroup()
                NativeDesignKt.NativeNotice(message, true, onRetry, composer, 432, 0)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1497805786)
            // A reload over an existing page shows a loading indicator while the old blocks stay
            // visible below it.
            if (loadingState.value) {
                NativeDesignKt.NativeLoading(1, null, composer, 6, 2)
            }
            composer.endReplaceGroup()
            for (block: DashBlock in page.blocs) {
                // Blocks of type "formulaire" are drawn as forms, and every other type goes to
                // DashBlockView.
                if (block.type == "formulaire") {
                    composer.startReplaceGroup(-1230315417)
                    // Forms are rendered only when the page reports write permission; without it,
                    // the form block produces no UI at all.
                    if (page.canWrite) {
                        // busy is read on each pass so the form reflects a write that is still
                        // running.
                        val busy: Boolean = busyState.value
                        composer.startReplaceGroup(-1224400529)
                        val invalid = composer.changedInstance(scope) or composer.changedInstance(api) or
                            composer.changedInstance(route) or composer.changedInstance(module) or
                            composer.changedInstance(block)
                        var remembered: Any? = composer.rememberedValue()
                        if (invalid || remembered === Composer.Empty) {
                            // A submission wraps ServerPageScreen$runWrite, with this block's
                            // actionId and the entered values, in a run lambda. The same write can
                            // then either run immediately or be deferred.
                            val onSubmit: (Map<String, String>) -> Unit = { values: Map<String, String> ->
                                val run: () -> Unit = {
                                    `ServerPageScreen$runWrite`(
                                        scope,
                                        busyState,
                                        api,
                                        route,
                                        module,
                                        noticeState,
                                        refreshState,
                                        block.actionId,
                                        values
                                    )
                                }
                                // Writes that carry a confirmation text wait for the user's approval
                                if (block.confirmation.isNotBlank()) {
                                    // Storing the pair of confirmation text and run hands the
                                    // deferred write to whatever reads confirmState; nothing is
                                    // written unless that run is invoked later. A confirmation
                                    // made only of whitespace counts as blank, so the write runs
                                    // at once.
                                    confirmState.value = block.confirmation to run
                                } else {
                                    run()
                                }
                            }
                            remembered = onSubmit
                            composer.updateRememberedValue(remembered)
                        }
                        val onSubmit = remembered as (Map<String, String>) -> Unit
                        composer.endReplaceGroup()
                        FinFormBlock(block, busy, onSubmit, composer, 0)
                    }
                    composer.endReplaceGroup()
                } else {
                    composer.startReplaceGroup(1207247950)
                    composer.startReplaceGroup(-1224400529)
                    // This handler is keyed on the shared dependencies but not on the block,
                    // because the action it handles arrives as an argument at click time.
                    val invalid = composer.changedInstance(scope) or composer.changedInstance(api) or
                        composer.changedInstance(route) or composer.changedInstance(module) or
                        composer.changed(onOpenModule) or composer.changed(stack)
                    var remembered: Any? = composer.rememberedValue()
                    if (invalid || remembered === Composer.Empty) {
                        val onAction: (DashAction) -> Unit = { action: DashAction ->
                            `ServerPageScreen$handle`(
                                onOpenModule,
                                module,
                                scope,
                                busyState,
                                api,
                                route,
                                noticeState,
                                refreshState,
                                confirmState,
                                stack,
                                webEntryState,
                                action
                            )
                        }
                        remembered = onAction
                        composer.updateRememberedValue(remembered)
                    }
                    val onAction = remembered as (DashAction) -> Unit
                    composer.endReplaceGroup()
                    NativeServerDashboardKt.DashBlockView(block, onAction, false, composer, 0, 4)
                    composer.endReplaceGroup()
                }
            }
            composer.endReplaceGroup()
        } else {
            composer.startReplaceGroup(813156985)
            composer.endReplaceGroup()
        }
        // Closes the trace event opened at the start when tracing is active.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }
}
