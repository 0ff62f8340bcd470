/*
 * Renders a delete button's text from a shared boolean state. It shows a confirmation prompt while
 * the state is true and the plain delete label otherwise.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

import com.dortarel.edumanage.ui.native_.NativePalette

internal class DeleteButtonLabel(
    private val confirmDeleteState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Reading confirmDeleteState.value during composition makes this text recompose whenever
        // the state changes.
        Text(
            text = if (confirmDeleteState.value) "Confirmer la suppression" else "Supprimer",
            color = NativePalette.pink,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
