package com.dortarel.edumanage.ui.screens.finance

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dortarel.edumanage.data.network.DashAction
import com.dortarel.edumanage.data.network.DashBlock
import com.dortarel.edumanage.data.network.DashFiltre
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.FinPageResponse
import com.dortarel.edumanage.data.network.MenuNode
import com.dortarel.edumanage.ui.native_.NativeLoading
import com.dortarel.edumanage.ui.native_.NativeNotice
import com.dortarel.edumanage.ui.native_.DashBlockView

import kotlinx.coroutines.CoroutineScope

// Content of a server-driven finance page: notice, filters, action chips and blocks.
private class ServerPageLambda8(
    private val page: FinPageResponse?,
    private val route: FinRoute,
    private val stack: SnapshotStateList<FinRoute>,
    private val notice: MutableState<Pair<String, Boolean>?>,
    private val showFilters: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val api: EduApiClient,
    private val module: ServerPageModule,
    private val onOpenModule: (String) -> Unit,
    private val busy: MutableState<Boolean>,
    private val refresh: MutableState<Int>,
    private val confirm: MutableState<Pair<String, () -> Unit>?>,
    private val webEntry: MutableState<MenuNode?>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Reading the state once gives one non-null value for both fields.
        val currentNotice: Pair<String, Boolean>? = notice.value
        if (currentNotice != null) {
            NativeNotice(currentNotice.first, currentNotice.second)
        }
        if (page != null && page.filtres.isNotEmpty()) {
            val filtres: List<DashFiltre> = page.filtres
            FinFilterSummary(filtres, showFilters.value, { showFilters.value = !showFilters.value })
            if (showFilters.value) {
                val filtres2: List<DashFiltre> = page.filtres
                val params: Map<String, String> = route.params
                // Applying filters navigates to the same slug with the new values, then collapses
                // the panel.
                FinFilters(filtres2, params, { vals ->
                    go(route, stack, notice, route.slug, vals)
                    showFilters.value = false
                })
            }
        }
        if (page != null && page.actions.isNotEmpty()) {
            // Chips scroll sideways instead of wrapping, so a long action list keeps a single row.
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                for (action: DashAction in page.actions) {
                    FinActionChip(action, {
                        // Top-level chips and actions inside blocks go through the same handle
                        // call, so both behave the same.
                        handle(onOpenModule, module, scope, busy, api, route, notice, refresh, confirm, stack, webEntry, action)
                    })
                }
            }
        }
        // The full loading state appears only before any page has arrived; once a page exists, its
        // blocks stay visible and only a small indicator is added.
        if (loading.value && page == null) {
            NativeLoading(5)
        } else if (error.value != null && page == null) {
            // error is a MutableState, so it cannot be smart-cast; the empty fallback only
            // satisfies the type.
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
                if (block.type == "formulaire") {
                    // Without write permission, form blocks are left out entirely, with no
                    // read-only version.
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
                    DashBlockView(block, { action ->
                        handle(onOpenModule, module, scope, busy, api, route, notice, refresh, confirm, stack, webEntry, action)
                    })
                }
            }
        }
    }
}
