/*
 * Renders the claim dialog's confirm-button content through an invoke operator whose RowScope
 * matches a button content slot, with the busy flag fixed when the object is built.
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

/** Confirm button label of the claim dialog: a spinner while busy, otherwise the action text. */
internal class ClaimDialogButtonLabel(val busy: Boolean) {
    @Composable
    operator fun invoke(
        scope: RowScope
    ) {
        if (busy) {
            // A fixed 18 dp size with a 2 dp stroke keeps the spinner inside the button row
            // instead of using its larger default size.
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp
            )
        } else {
            Text(text = "Activer", fontWeight = FontWeight.Bold)
        }
    }
}
