/*
 * Draws the team-creation button's label in bold: "Création…" while busy and "Créer" otherwise.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.text.font.FontWeight

internal class CreateTeamButtonText(
    private val busy: Boolean,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        rowScope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        // With changed 0x10 and a skipping composer the label is not shown again. CreateTeamButton
        // calls with 0, which masks to 0, so from there the label is always drawn.
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Tracing happens only in the branch that is not skipped, so a skipped pass records no
            // trace event.
            if (isTraceInProgress()) {
                traceEventStart(
                    -2072250719,
                    changed,
                    -1,
                    "com.dortarel.edumanage.ui.screens.evaluator.CreateTeamDialog.<anonymous>.<anonymous> (EvaluatorAdminScreen.kt:565)",
                )
            }
            // The text depends only on busy as set at construction, so a change to busy appears
            // only through a new instance.
            val text: @Composable () -> Unit = {
                Text(
                    text = if (busy) "Création…" else "Créer",
                    fontWeight = FontWeight.Bold,
                )
            }
            // A composable lambda compiles to (Composer, Int) -> Unit, so it runs with the given composer.
            @Suppress("UNCHECKED_CAST")
            val runText = text as (Composer, Int) -> Unit
            runText(composer, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
