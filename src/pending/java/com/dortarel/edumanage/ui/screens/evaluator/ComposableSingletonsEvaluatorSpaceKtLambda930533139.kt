/*
 * Draws the back-arrow icon, tinted with NativePalette.text and labelled "Retour" for screen
 * readers, as a composable body with no scope, registered under key 930533139 in the evaluator
 * singletons object.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.dortarel.edumanage.ui.native_.NativePalette

internal object ComposableSingletonsEvaluatorSpaceKtLambda930533139 : Function2<Composer, Int, Unit> {
    override fun invoke(
        p1: Composer,
        p2: Int,
    ) {
        // When the low two bits of p2 equal 2 and the composer is skipping, the inputs are
        // unchanged and the whole group is skipped; for example p2 = 2 skips, while p2 = 3 draws
        // the icon.
        if ((p2 and 3) == 2 && p1.skipping) {
            p1.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                930533139,
                p2,
                -1,
                "com.dortarel.edumanage.ui.screens.evaluator.ComposableSingletons\$EvaluatorSpaceKt.lambda\$930533139.<anonymous> (EvaluatorSpace.kt:254)",
            )
        }
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = "Retour",
            tint = NativePalette.text,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
