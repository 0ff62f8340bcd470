/*
 * Shows the approvals page body for an EvaApprovals value. When nothing is pending it shows an
 * empty-state message. Otherwise it shows a padded LazyColumn with one row per pending entry, and
 * each row gets the runner through ApprovalsItemsItem. The LazyListScope builder is kept in the
 * composer's remembered slot and reused across passes until data or runner becomes a different
 * instance.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.VerifiedUser
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.dp
import com.dortarel.edumanage.data.network.EvaApprovals
import com.dortarel.edumanage.data.network.EvaPending
import com.dortarel.edumanage.ui.components.EmptyState

/**
 * This class has no skip check, unlike the button classes, so every call shows its content again
 * for the given data.
 */
internal class ApprovalsPageContent(
    private val runner: Runner,
) : Function3<EvaApprovals, Composer, Int, Unit> {
    override fun invoke(
        data: EvaApprovals,
        composer: Composer,
        changed: Int,
    ) {
        // A trace event is opened only while tracing runs, and the end at the bottom uses the same
        // check, so every start has its end.
        if (isTraceInProgress()) {
            traceEventStart(
                -2078812888,
                changed,
                -1,
                "com.dortarel.edumanage.ui.screens.evaluator.ApprovalsPage.<anonymous>.<anonymous> (EvaluatorAdminScreen.kt:416)",
            )
        }
        if (data.pending.isEmpty()) {
            // Each branch has its own replace group key, so moving between empty and non-empty
            // swaps out the previous branch's slots instead of reusing them.
            composer.startReplaceGroup(-579390923)
            val emptyState: @Composable () -> Unit = {
                EmptyState(
                    Icons.Rounded.VerifiedUser,
                    "Aucune demande en attente",
                    "Quand un évaluateur se connecte pour la première fois à une mission qui exige une validation, sa demande apparaît ici.",
                )
            }
            // A composable lambda compiles to (Composer, Int) -> Unit, so it runs with the given composer.
            @Suppress("UNCHECKED_CAST")
            val runEmptyState = emptyState as (Composer, Int) -> Unit
            runEmptyState(composer, 0)
            composer.endReplaceGroup()
        } else {
            composer.startReplaceGroup(-579382363)
            val contentPadding = PaddingValues(16.dp)
            val verticalArrangement = Arrangement.spacedBy(10.dp)
            composer.startReplaceGroup(-1633490746)
            // The non-short-circuit `or` makes both changedInstance calls always run. Each call
            // also stores its argument for the next comparison, so skipping one would leave that
            // stored value stale.
            val invalid = composer.changedInstance(data) or composer.changedInstance(runner)
            var remembered = composer.rememberedValue()
            // The builder is rebuilt on the first pass, when the slot holds Composer.Empty, or
            // when data or runner is a new instance. Otherwise the stored lambda is reused, so
            // LazyColumn gets the same content lambda.
            if (invalid || remembered === Composer.Empty) {
                // The builder reads data.pending only when LazyColumn runs it. It makes one
                // ApprovalsItemsItem that all rows share and calls it for each index with the
                // current composer. The key lambda picks each entry's session and is handed to
                // ApprovalsItemsKey with the list.
                val build: LazyListScope.() -> Unit = {
                    val pending = data.pending
                    val itemContent = ApprovalsItemsItem(pending, runner)
                    items(
                        count = pending.size,
                        key =
                            IndexedItemKey(
                                { _: Int, p: EvaPending ->
                                    p.session
                                },
                                pending,
                            ),
                        contentType =
                            NullItemKey(
                                pending,
                            ),
                        itemContent = { index ->
                            itemContent.invoke(this, index, currentComposer, 0)
                        },
                    )
                }
                // The builder is stored for later passes and also assigned to remembered, so this
                // pass uses the very instance that was saved.
                composer.updateRememberedValue(build)
                remembered = build
            }
            @Suppress("UNCHECKED_CAST")
            val content = remembered as LazyListScope.() -> Unit
            // The remember group is closed before the list is shown, which keeps the remembered
            // builder apart from LazyColumn's own slots.
            composer.endReplaceGroup()
            val column: @Composable () -> Unit = {
                LazyColumn(
                    contentPadding = contentPadding,
                    verticalArrangement = verticalArrangement,
                    content = content,
                )
            }
            // A composable lambda compiles to (Composer, Int) -> Unit, so it runs with the given composer.
            @Suppress("UNCHECKED_CAST")
            val runColumn = column as (Composer, Int) -> Unit
            runColumn(composer, 0)
            composer.endReplaceGroup()
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
