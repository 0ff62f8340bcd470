/*
 * A PIN text field whose shown value and edits follow pinStep: step 1 uses the confirmation
 * holder, any other step uses the draft.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun PinFieldContent(
    pinStep: MutableState<Int>,
    pinConfirm: MutableState<String>,
    pinDraft: MutableState<String>,
) {
    OutlinedTextField(
        value = if (pinStep.value == 1) pinConfirm.value else pinDraft.value,
        onValueChange = remember {
            { next: String ->
                // Only digits, at most 8 of them; step 1 edits the confirmation
                if (next.length <= 8 && next.all(Char::isDigit)) {
                    if (pinStep.value == 1) pinConfirm.value = next else pinDraft.value = next
                }
            }
        },
        label = { Text("Code PIN") },
        singleLine = true,
    )
}
