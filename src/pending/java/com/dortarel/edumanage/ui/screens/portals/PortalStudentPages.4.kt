/*
 * Builds a profile form in Jetpack Compose that draws one input per labelled key and hands trimmed
 * values to a caller callback. Field text lives in the caller-owned SnapshotStateMap, so edits
 * write straight into that map, while a few extra text states are held locally with remember. Each
 * key goes to one of three renderers: a disabled locked field, the shared phone input, or a plain
 * text field capped at 120 characters.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.dortarel.edumanage.ui.native_.NativePhoneField

// The profile form: its text states, the field renderer that shows a read-only,
// phone or text input for a key, and the submit handler that trims the values
// before passing them on.
@Composable
internal fun ProfileForm(
    labels: Map<String, String>,
    readOnlyKeys: Set<String>,
    values: SnapshotStateMap<String, String>,
    phoneKeys: Set<String>,
    lockNote: String,
    locked: Boolean,
    onSubmit: (List<String>, Map<String, String>, String?) -> Unit,
) {
    // These states survive recomposition, and their trimmed values become onSubmit's first
    // argument in declaration order.
    var enfantMail by remember { mutableStateOf("") }
    var enfantPrenom by remember { mutableStateOf("") }
    var enfantNom by remember { mutableStateOf("") }
    var enfantDob by remember { mutableStateOf("") }
    var enfantSexe by remember { mutableStateOf("") }
    var enfantClasse by remember { mutableStateOf("") }
    // Sent as the third argument only when locked is false and it holds non-whitespace text;
    // otherwise null is passed.
    var motifModif by remember { mutableStateOf("") }

    // Renders nothing for keys without a label.
    @Composable
    fun field(key: String, singleLine: Boolean = true) {
        if (key !in labels) return
        // Read-only is checked before phone, so a key in both sets shows as a locked field.
        if (key in readOnlyKeys) {
            // The no-op onValueChange plus enabled = false shows the map value without ever
            // changing it.
            OutlinedTextField(
                value = values[key] ?: "",
                onValueChange = {},
                modifier = Modifier.fillMaxWidth(),
                enabled = false,
                label = { Text(labels[key] ?: "") },
                trailingIcon = { Icon(Icons.Filled.Lock, contentDescription = null) },
                supportingText = { Text(lockNote) },
                singleLine = singleLine,
            )
            return
        }
        if (key in phoneKeys) {
            // Phone edits are stored as given, without the 120-character cap.
            NativePhoneField(values[key] ?: "", { values[key] = it }, labels[key] ?: "")
            return
        }
        // Input is cut to 120 characters, so pasting 150 stores only the first 120.
        OutlinedTextField(
            value = values[key] ?: "",
            onValueChange = { values[key] = it.take(120) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(labels[key] ?: "") },
            keyboardOptions =
                KeyboardOptions(
                    keyboardType =
                        if (key in phoneKeys) {
                            KeyboardType.Phone
                        } else if (key == "email_eleve") {
                            // Only the key "email_eleve" gets the email keyboard.
                            KeyboardType.Email
                        } else {
                            KeyboardType.Text
                        },
                ),
            singleLine = singleLine,
        )
    }

    // Fields follow the labels map's iteration order; keys only in values get no field but are
    // still submitted.
    labels.keys.forEach { field(it) }

    // mapValues builds a new map, so "  a " is sent as "a" while the field keeps its spaces.
    Button(
        onClick = {
            onSubmit(
                listOf(enfantMail.trim(), enfantPrenom.trim(), enfantNom.trim(), enfantDob.trim(), enfantSexe.trim(), enfantClasse.trim(),), values.mapValues { it.value.trim() }, (if (!locked && motifModif.isNotBlank()) motifModif.trim() else null)
            )
        },
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(text = "Enregistrer")
    }
}
