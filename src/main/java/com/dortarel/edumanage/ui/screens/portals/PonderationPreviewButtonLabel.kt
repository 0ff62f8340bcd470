/*
 * Supplies the ponderation preview dialog's confirm-button content through an invoke operator
 * taking a RowScope, the same shape as a button content lambda.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Confirm button label of the ponderation preview dialog: a spinner while busy, otherwise the action text. */
internal class PonderationPreviewButtonLabel(val busy: Boolean) {
    @Composable
    operator fun invoke(
        scope: RowScope
    ) {
        // Because busy is a plain Boolean read at construction, switching between spinner and text
        // needs a new instance from the caller rather than a state change here.
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp
            )
        } else {
            Text(text = "Confirmer", fontWeight = FontWeight.Bold)
        }
    }
}
