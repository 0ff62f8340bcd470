/*
 * Shows a diagnostics text, a note about what it contains, and a copy button inside a column. The
 * button puts diag on the clipboard and sets the shared copied flag, which switches both the
 * button's label and its icon to the confirmed state.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.ui.native_.NativeButton
import com.dortarel.edumanage.ui.native_.NativePalette

internal class DiagnosticsCardContent(
    private val diag: String,
    private val clipboard: ClipboardManager,
    private val copied: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Text(
            text = diag,
            color = NativePalette.text,
            fontSize = 13.sp,
            lineHeight = 19.sp,
        )
        Text(
            text = "Ces informations aident le support à vous répondre. Elles ne " +
                "contiennent ni mot de passe ni donnée personnelle.",
            color = NativePalette.muted,
            fontSize = 11.sp,
        )
        NativeButton(
            label = if (copied.value) "Copié" else "Copier",
            onClick = {
                clipboard.setText(AnnotatedString(diag))
                copied.value = true
            },
            icon = if (copied.value) Icons.Rounded.Check else Icons.Rounded.ContentCopy,
        )
    }
}
