/*
 * Shows the confirm TextButton of the account-creation dialog and turns the dialog's state holders
 * into a request map for onCreate. Whether the button is enabled is worked out on each pass from
 * the current state. The map is built from the state values at the moment of the click. The label
 * comes from CreateAccountButtonText and uses the same busy flag that disables the button.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class CreateAccountButton(
    private val userOk: Boolean,
    private val busy: Boolean,
    private val onCreate: (Map<String, Any>) -> Unit,
    private val team: MutableState<Int>,
    private val name: MutableState<String>,
    private val username: MutableState<String>,
    private val supervisor: MutableState<Boolean>,
    private val link: MutableState<Boolean>,
    private val devices: MutableIntState,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // This skip test masks with 0x3: only changed 0x2 with a skipping composer jumps to the
        // group end.
        if ((changed and 0x3) == 0x2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1377031160,
                    changed,
                    -1,
                    "com.dortarel.edumanage.ui.screens.evaluator.CreateAccountDialog.<anonymous> (EvaluatorAdminScreen.kt:679)",
                )
            }
            // All four must hold. A team of 0 disables the button, and so does a name of only
            // spaces such as "  ". userOk false or busy true also disables it.
            val enabled = team.value > 0 && (name.value.isBlank() == false) && userOk && !busy
            val button: @Composable () -> Unit = {
                TextButton(
                    onClick = {
                        onCreate(
                            mapOf<String, Any>(
                                "team" to team.value,
                                "name" to name.value.trim(),
                                "username" to username.value,
                                "access_level" to (if (supervisor.value) "supervisor" else "evaluator"),
                                "create_personal_link" to link.value,
                                "new_device_limit" to devices.intValue,
                            ),
                        )
                    },
                    enabled = enabled,
                ) {
                    // The label is invoked with changed 0, so it is drawn on every pass of this
                    // button.
                    CreateAccountButtonText(busy = busy).invoke(this, currentComposer, 0)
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
