/*
 * Builds the attributions submit-button content from two MutableState holders shared with the
 * caller, so the label recomposes when either the busy flag or the selection map changes, without
 * rebuilding this object.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Submit button label: a white spinner while busy, otherwise the number of selected courses. */
internal class TeacherAttributionsSubmitLabel(val busyState: MutableState<Boolean>, val selectedState: MutableState<Map<String, Int>>) {
    @Composable
    operator fun invoke(
        scope: RowScope
    ) {
        // Reading busyState.value inside the composable subscribes this label to later busy
        // changes.
        if (busyState.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
        } else {
            // Counts map entries, not their Int values: a selection of a to 2 and b to 5 reads
            // "Valider 2 cours".
            Text(
                text = ("Valider " + selectedState.value.size) + " cours",
                fontWeight = FontWeight.Bold
            )
        }
    }
}
