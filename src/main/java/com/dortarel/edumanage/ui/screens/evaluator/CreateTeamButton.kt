/*
 * Shows the confirm TextButton of the team-creation dialog and sends a map of the team fields to
 * onCreate when it is clicked. Whether it is enabled depends only on valid and busy, and both are
 * fixed when the instance is built. The label is handed to CreateTeamButtonText with the same busy
 * value.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * startOk and endOk are plain strings taken at construction. The other fields are state holders
 * that are read when the button is clicked.
 */
internal class CreateTeamButton(
    private val valid: Boolean,
    private val busy: Boolean,
    private val onCreate: (Map<String, Any>) -> Unit,
    private val startOk: String,
    private val endOk: String,
    private val name: MutableState<String>,
    private val year: MutableState<String>,
    private val period: MutableState<String>,
    private val approval: MutableState<Boolean>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // Skips only when changed masked with 0x3 equals 0x2 and the composer allows skipping.
        if ((changed and 0x3) == 0x2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -824857628,
                    changed,
                    -1,
                    "com.dortarel.edumanage.ui.screens.evaluator.CreateTeamDialog.<anonymous> (EvaluatorAdminScreen.kt:563)",
                )
            }
            val button: @Composable () -> Unit = {
                TextButton(
                    onClick = {
                        onCreate(
                            mapOf<String, Any>(
                                "name" to name.value.trim(),
                                "year" to year.value,
                                "period" to period.value,
                                "start" to startOk,
                                "end" to endOk,
                                "approval" to approval.value,
                            ),
                        )
                    },
                    enabled = valid && !busy,
                ) {
                    // Passing changed 0 means the label's skip test, which needs 0x10, never
                    // matches, so the label is drawn on every pass.
                    CreateTeamButtonText(busy = busy).invoke(this, currentComposer, 0)
                }
            }
            // A composable lambda compiles to (Composer, Int) -> Unit, so it runs with the given composer.
            @Suppress("UNCHECKED_CAST")
            val runButton = button as (Composer, Int) -> Unit
            runButton(composer, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
