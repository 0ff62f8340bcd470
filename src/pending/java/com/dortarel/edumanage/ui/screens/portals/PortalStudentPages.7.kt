/*
 * Shows the student portal's correction card and its request dialog in Compose. The card holds the
 * lock notice, a button that sets the local `open` flag, and the latest requests from the profile
 * response, each with a status badge. While `open` is true, the dialog keeps its own field, value,
 * motif, sending and error state. It checks the value, using `phoneOk` for phone fields, and
 * passes the request to `onRequest`. The caller must then invoke the `done` callback it receives,
 * which clears `sending` and either closes the dialog or shows the returned message.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.EditNote
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.network.PortalProfileResponse
import com.dortarel.edumanage.ui.native_.NativeButton
import com.dortarel.edumanage.ui.native_.NativeCard
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.native_.NativePhoneField
import com.dortarel.edumanage.ui.native_.phoneOk

// Corrections card of the student portal: the protected-data notice, the button that
// opens a correction request, the list of recent requests, and the dialog where a
// correction is entered.
@Composable
fun CorrectionsCard(response: PortalProfileResponse, onRequest: (field: String, value: String, motif: String, done: (String?) -> Unit) -> Unit,) {
    // Only the button sets this to true. Dismissing, cancelling or a successful send sets it back
    // to false, and that removes the dialog and its remembered state from composition.
    var open by remember { mutableStateOf(false) }
    NativeCard {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Icon(Icons.Rounded.Lock, contentDescription = null, tint = NativePalette.blue)
            Column(Modifier.weight(1f)) {
                Text("Ma fiche est protégée", color = NativePalette.text, fontWeight = FontWeight.Bold)
                Text(
                    "Une information déjà enregistrée ne se modifie plus directement. En cas d'erreur, demandez une correction : la direction la vérifie puis met votre fiche à jour.",
                    color = NativePalette.muted,
                    fontSize = 12.sp,
                )
            }
        }
        NativeButton(text = "Demander une correction", onClick = { open = true }, icon = Icons.Rounded.EditNote)
        // With an empty list, the heading and rows are skipped and only the notice and button
        // remain.
        if (response.corrections.isNotEmpty()) {
            Text("Mes demandes", color = NativePalette.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // Only the first six entries are shown, in the order the response gives them, with no
            // sorting. Any status other than approved, rejected or replaced, including an empty or
            // unknown one, falls to the orange pending badge.
            response.corrections.take(6).forEach { change ->
                val (label, tint) = when (change.status) {
                    "approved" -> "Validée" to NativePalette.green
                    "rejected" -> "Refusée" to NativePalette.pink
                    "replaced" -> "Remplacée" to NativePalette.muted
                    else -> "En attente" to NativePalette.orange
                }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Column(Modifier.weight(1f)) {
                        // The field label and the requested value are joined by an arrow, and the
                        // text is cut at two lines.
                        Text("${change.label} → ${change.newValue}", color = NativePalette.text, fontSize = 13.sp, maxLines = 2)
                        // A blank note adds no line, so the row keeps a single text block.
                        if (change.note.isNotBlank()) Text(change.note, color = NativePalette.muted, fontSize = 11.sp)
                    }
                    // The badge uses the status tint twice: `ink` for the text and `soft` for the
                    // pill background.
                    Text(
                        label, color = NativePalette.ink(tint), fontSize = 11.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.clip(RoundedCornerShape(50)).background(NativePalette.soft(tint)).padding(horizontal = 8.dp, vertical = 2.dp),
                    )
                }
            }
        }
    }
    if (open) {
        // The photo key is dropped, so a photo can never be picked from these chips.
        val fields = response.correctionFields.filter { it.key != "photo" }
        // These `remember` calls sit inside `if (open)`, so each opening starts fresh, with the
        // first remaining field selected. If no fields remain, `field` stays an empty string and
        // no chips are drawn.
        var field by remember { mutableStateOf(fields.firstOrNull()?.key ?: "") }
        var value by remember { mutableStateOf("") }
        var motif by remember { mutableStateOf("") }
        var sending by remember { mutableStateOf(false) }
        var err by remember { mutableStateOf<String?>(null) }
        // Phone mode depends only on the key prefix. For example, a key such as "telephone2"
        // switches to the phone input and phone validation.
        val isPhone = field.startsWith("telephone")
        // A blank value such as "   " is never valid. For phone keys the value must also pass
        // `phoneOk`. The motif never affects validity, and the send button also stays disabled
        // while `sending` is true.
        val valid = value.isNotBlank() && (!isPhone || phoneOk(value))
        // Tapping outside or pressing back does nothing while a request is in flight, so the reply
        // from `done` still has a dialog to update.
        AlertDialog(
            onDismissRequest = { if (!sending) open = false },
            title = {
                Column {
                    Text("Demande de correction")
                    Text("La direction vérifie avant mise à jour. Votre fiche reste protégée.", fontSize = 12.sp, color = NativePalette.muted)
                }
            },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Information à corriger", color = NativePalette.muted, fontSize = 12.sp)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Choosing a chip clears the value and any error, so text typed for one
                        // field is never sent under another key.
                        fields.forEach { item ->
                            FilterChip(
                                selected = field == item.key,
                                onClick = { field = item.key; value = ""; err = null },
                                label = { Text(item.label) },
                            )
                        }
                    }
                    if (isPhone) {
                        // The phone input's value is stored as given, with no 255-character cut at
                        // this level.
                        NativePhoneField(value = value, onValueChange = { value = it }, label = "Numéro correct")
                    } else {
                        // Plain fields are limited to 255 characters as the user types, and the
                        // raw key is used as the label.
                        OutlinedTextField(
                            value = value, onValueChange = { value = it.take(255) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(field) },
                            singleLine = true,
                        )
                    }
                    // The motif is optional and limited to 500 characters.
                    OutlinedTextField(
                        value = motif, onValueChange = { motif = it.take(500) }, modifier = Modifier.fillMaxWidth(),
                        label = { Text("Motif") },
                        supportingText = { Text("Facultatif") },
                        minLines = 2,
                    )
                    // This shows the message passed to `done`, and it is cleared on a new send or
                    // a chip change.
                    err?.let { Text(it, color = NativePalette.pink, fontSize = 12.sp) }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !sending && valid,
                    onClick = {
                        sending = true; err = null
                        onRequest(field, value, motif) { err2 ->
                            sending = false
                            // `sending` is reset first, so on either result the buttons are
                            // enabled again. `null` means success: the dialog closes and clears
                            // its inputs. Any other string keeps the dialog open with that text
                            // shown as the error.
                            if (err2 == null) { open = false; value = ""; motif = "" } else err = err2
                        }
                    },
                ) { Text(if (sending) "Envoi…" else "Envoyer la demande") }
            },
            dismissButton = { TextButton(onClick = { open = false }, enabled = !sending) { Text("Annuler") } },
        )
    }
}
