/*
 * Draws the confirm button's label as bold text in a row scope. The text is tinted
 * NativePalette.pink when danger is set and NativePalette.blue otherwise.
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
import com.dortarel.edumanage.ui.native_.NativePalette

/**
 * confirm is shown exactly as given, and danger only chooses the colour.
 */
internal class ConfirmButtonText(
    private val confirm: String,
    private val danger: Boolean,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        rowScope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        // Skips only when the masked bits say the arguments are unchanged and the composer allows
        // skipping. changed 0x10 masks to 0x10 and can skip. changed 0 or 0x11 never match, so the
        // text is always drawn.
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1385421744,
                    changed,
                    -1,
                    "com.dortarel.edumanage.ui.screens.evaluator.Confirm.<anonymous>.<anonymous> (EvaluatorAdminScreen.kt:356)",
                )
            }
            // The colour is picked again on each pass that is not skipped.
            val text: @Composable () -> Unit = {
                Text(
                    text = confirm,
                    color = if (danger) NativePalette.pink else NativePalette.blue,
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
