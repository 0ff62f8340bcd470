package com.dortarel.edumanage.ui.screens.evaluator

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Button shown for the current sheet step: confirm rename, issue link, or close.
internal fun accountSheetConfirmButton(
    onAction: (String, Map<String, Any?>) -> Unit,
    onDismiss: () -> Unit,
    step: MutableState<String>,
    name: MutableState<String>,
    devices: MutableIntState,
): @Composable () -> Unit = {
    when (step.value) {
        "rename" -> TextButton(
            onClick = {
                onAction(
                    "account_edit", mapOf("name" to name.value.trim()),
                )
            },
            enabled = name.value.trim().length >= 2,
            content = { Text("Enregistrer") },
        )

        "link" -> TextButton(
            onClick = {
                onAction(
                    "link_issue",
                    mapOf("device_limit" to devices.intValue),
                )
            },
            content = { Text("Générer le lien") },
        )

        else -> TextButton(
            onClick = onDismiss,
            content = { Text("Fermer") },
        )
    }
}
