/*
 * Holds remote-loaded data in composition and provides styled form parts for section screens.
 * rememberLoad keeps one Loadable per call site and reruns a suspending loader when its keys, its
 * enabled flag or the state's tick change, writing data, error and loading as it goes. The text
 * field, form dialog and choice row share NativePalette colours and report edits or taps through
 * callbacks, so the caller keeps all values.
 */
package com.dortarel.edumanage.ui.screens.sections

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.ui.native_.NativePalette

/**
 * Composants partagés par les sections — chargement des données (`Loadable`),
 * champs et dialogues gabarits.
 */

/**
 * Charge [block] quand une des [keys] ou [Loadable.tick] change. Si [enabled] est
 * faux, réinitialise l'état. Les erreurs deviennent [Loadable.error].
 */
@Composable
fun <T> rememberLoad(
    vararg keys: Any?,
    enabled: Boolean = true,
    block: suspend () -> Result<T>,
): Loadable<T> {
    // Remembered without keys, so the same Loadable lives across key changes; old data stays
    // visible while a reload runs, because data is not cleared before block is called.
    val state = remember { Loadable<T>() }
    // Any change to a key, to enabled or to tick cancels the running load and starts a new one, so
    // changing tick reloads even when the keys are unchanged.
    LaunchedEffect(*keys, enabled, state.tick) {
        if (!enabled) {
            // When disabled, block is never called and all three fields go back to empty, so stale
            // data from an earlier enabled load does not stay shown.
            state.data = null; state.error = null; state.loading = false; return@LaunchedEffect
        }
        state.loading = true
        // Success clears any earlier error; failure clears data, and a throwable with a null
        // message gets the generic French text.
        block().onSuccess { state.data = it; state.error = null }
            .onFailure { state.data = null; state.error = it.message ?: "Chargement impossible." }
        // Reached after either outcome, so loading is false once data or error has been set.
        state.loading = false
    }
    return state
}

/**
 * numeric defaults to decimal, so decimal = true alone gives the decimal keyboard. It changes only
 * the keyboard type and does not filter what is typed.
 */
@Composable
fun SecTextField(value: String, onChange: (String) -> Unit, label: String, decimal: Boolean = false, singleLine: Boolean = true, numeric: Boolean = decimal) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label, fontSize = 12.sp) },
        keyboardOptions = KeyboardOptions(keyboardType = if (numeric) KeyboardType.Decimal else KeyboardType.Text),
        singleLine = singleLine,
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = NativePalette.text,
            unfocusedTextColor = NativePalette.text,
            focusedContainerColor = NativePalette.field,
            unfocusedContainerColor = NativePalette.field,
            focusedBorderColor = NativePalette.blue,
            unfocusedBorderColor = Color.Transparent,
        ),
    )
}

/** Dialogue gabarit "formulaire". */
@Composable
fun SecFormDialog(
    title: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit = {},
    confirm: String = "Enregistrer",
    danger: Boolean = false,
    confirmLabel: String = confirm,
    onSave: () -> Unit = onConfirm,
    content: @Composable () -> Unit,
) {
    // confirmLabel and onSave default to confirm and onConfirm, so callers may use either name and
    // the explicit one wins. Tapping outside and pressing Annuler both call onDismiss. Content
    // sits in a scrolling column, so long forms scroll inside the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onSave) {
                Text(confirmLabel, color = if (danger) NativePalette.pink else NativePalette.blue, fontWeight = FontWeight.SemiBold)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annuler", color = NativePalette.muted) } },
        title = { Text(title, color = NativePalette.text, fontSize = 17.sp, fontWeight = FontWeight.Bold) },
        text = { Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) { content() } },
        containerColor = NativePalette.surface,
    )
}

/** Picker segmenté générique pour les options (valeur, libellé) où la valeur diffère du texte. */
@Composable
fun SecChoiceRow(
    options: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
    deselectable: Boolean = false,
    colorFor: (String) -> Color = { NativePalette.blue },
    colorOf: (String) -> Color = colorFor,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each option gets an equal share of the width, and matching is by value only. With
        // options a and b, selected a and deselectable on, tapping a sends "" and tapping b sends
        // b.
        options.forEach { (value, label) ->
            Box(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(8.dp))
                    // Un second appui sur l'option choisie la désélectionne si deselectable.
                    .clickable(role = Role.RadioButton) { onSelect(if (deselectable && selected == value) "" else value) },
                contentAlignment = Alignment.Center,
            ) { SecChip(label, colorOf(value), selected == value, true) }
        }
    }
}
