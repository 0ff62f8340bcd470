/*
 * Renders an alert dialog for editing one course, with a period-hours field, a new-maximum field
 * and a two-step release action. The text fields and the release toggle are remembered per c.id,
 * so they reset when the dialog is shown for a different course. The dialog saves nothing itself:
 * each button hands a parsed value to the caller through onHours, onPreview or onRelease, and busy
 * disables those buttons while the caller works. Each section appears only when hoursSupported,
 * canPonderate or a non-null onRelease allows it. There is no confirm button; Fermer calls
 * onDismiss.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.network.TaCourse
import com.dortarel.edumanage.ui.native_.NativePalette

import kotlin.math.abs

/**
 * Corps d'édition d'un cours (heures + correction de maximum + libération).
 */
@Composable
internal fun EditCourseDialog(
    c: TaCourse, busy: Boolean, hoursSupported: Boolean, canPonderate: Boolean,
    onHours: (Int) -> Unit, onPreview: (Double) -> Unit,
    onRelease: (() -> Unit)?, onDismiss: () -> Unit,
) {
    // Keyed on c.id so a pending release confirmation does not carry over to another course.
    var confirmRelease by remember(c.id) { mutableStateOf(false) }
    // Kept as raw text rather than an Int so the field can be emptied while typing; it is
    // re-parsed into h on every recomposition.
    var hours by remember(c.id) { mutableStateOf(c.hours.toString()) }

    // Null when the field is empty. The input filter caps it at two digits, so h ranges from 0 to
    // 99, and anything above 40 is shown as an error.
    val h = hours.toIntOrNull()

    var max by remember(c.id) { mutableStateOf(num(c.max)) }
    // A comma counts as the decimal separator, so "12,5" becomes 12.5. Text with two separators,
    // such as "1.2.3", parses to null and disables the preview button.
    val m = max.replace(",", ".").toDoubleOrNull()

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(c.name) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                if (hoursSupported) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Drops every non-digit and keeps at most two characters, so pasting
                        // "4a5b6" leaves "45".
                        OutlinedTextField(value = hours, onValueChange = { hours = it.filter(Char::isDigit).take(2) },
                            label = { Text("Heures en période (/40)") }, isError = h == null || h > 40,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true,
                            modifier = Modifier.weight(1f))
                        // Enabled only for a value from 0 to 40 that differs from the stored
                        // hours, so the h ?: 0 fallback never fires while the button is clickable.
                        TextButton(onClick = { onHours(h ?: 0) }, enabled = !busy && h != null && h <= 40 && h != c.hours) {
                            Text("Enregistrer les heures")
                        }
                    }
                }
                if (canPonderate) {
                    Text("Corriger le maximum : les notes déjà saisies seront recalculées " +
                        "proportionnellement. Un aperçu s'affiche avant confirmation.",
                        fontSize = 12.sp, color = NativePalette.muted)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Accepts digits and either separator, capped at seven characters.
                        OutlinedTextField(value = max,
                            onValueChange = { max = it.filter { ch -> ch.isDigit() || ch == ',' || ch == '.' }.take(7) },
                            label = { Text("Nouveau maximum de la série") },
                            isError = m == null || m <= 0.0 || m > 1000.0,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true,
                            modifier = Modifier.weight(1f))
                        // Requires a maximum in (0, 1000]. The 0.001 tolerance keeps the button
                        // disabled when the text only reformats the current maximum, for example
                        // 20 against 20.0.
                        TextButton(onClick = { onPreview(m ?: 0.0) },
                            enabled = !busy && m != null && m > 0.0 && m <= 1000.0 && abs(m - c.max) > 0.001) {
                            Text("Prévisualiser l'impact…")
                        }
                    }
                } else {
                    Text("La correction des barèmes n'est pas ouverte à votre compte.",
                        fontSize = 12.sp, color = NativePalette.muted)
                }
                // The release section exists only when the caller supplies a handler.
                if (onRelease != null) {
                    // Libération en deux temps : un premier clic demande la confirmation en ligne
                    if (!confirmRelease) {
                        TextButton(onClick = { confirmRelease = true }, enabled = !busy) { Text("Libérer le cours") }
                    } else {
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text("Possible tant qu'aucune note n'existe. Le cours redevient libre " +
                                "dans la classe ; il n'est pas supprimé.",
                                fontSize = 12.sp, color = NativePalette.muted)
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                // Annuler stays enabled while busy, so the user can always leave
                                // the confirmation step.
                                TextButton(onClick = { confirmRelease = false }) { Text("Annuler") }
                                // Calls the handler directly without resetting confirmRelease, so
                                // the confirmation row stays visible until the user cancels or
                                // c.id changes.
                                TextButton(onClick = onRelease, enabled = !busy) { Text("Opérer la libération") }
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Fermer") } },
    )
}
