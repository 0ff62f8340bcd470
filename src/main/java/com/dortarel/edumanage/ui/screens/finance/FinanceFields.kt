/*
 * Gives the finance screens helpers for reading and formatting dates and amounts, plus a few small
 * composables: a text field, a dropdown picker, a receipt label/value row and a coloured pill. The
 * formatters are plain string functions. finMoney formats with Locale.US and then turns the
 * grouping commas into spaces, so 1234567.891 becomes "1 234 567.89", or "1 234 568" without
 * cents. The composables hold no data of their own: callers pass in values and receive changes
 * through callbacks. The one exception is FinPicker, which keeps its own open/closed flag.
 */
package com.dortarel.edumanage.ui.screens.finance

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.ui.native_.NativePalette
import java.util.Locale

// Champs et formats partagés par les écrans de l'espace Finances.

/** Date saisie au format AAAA-MM-JJ. */
internal fun finIsDate(value: String): Boolean = Regex("\\d{4}-\\d{2}-\\d{2}").matches(value)

/** "2026-12-16" (suivi ou non d'une heure) devient "16/12/2026" ; une date vide donne null. */
internal fun finDate(value: String): String? {
    // Returning null for a blank date lets callers drop it with listOfNotNull, or leave a subtitle
    // absent.
    if (value.isBlank()) return null
    // Only the first 10 characters are tested, so "2026-12-16 08:30:00" is reduced to
    // "2026-12-16".
    val day = value.take(10)
    // finIsDate checks the shape only, so "2026-13-45" also becomes "45/13/2026". Text whose first
    // 10 characters do not match is returned whole and unchanged; for example, "16/12/2026" comes
    // back as it is.
    return if (finIsDate(day)) day.split('-').reversed().joinToString("/") else value
}

/** Montant groupé par milliers, avec les centimes si [cents]. */
internal fun finMoney(value: Double, cents: Boolean = true): String =
    String.format(Locale.US, if (cents) "%,.2f" else "%,.0f", value).replace(',', ' ')

/**
 * A full-width, single-line outlined field with a blue icon and a 12 dp rounded shape. It reports
 * raw text through onChange, so callers must do any cleanup themselves, such as turning commas
 * into dots for amounts.
 */
@Composable
internal fun FinField(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    icon: ImageVector,
    keyboardType: KeyboardType = KeyboardType.Text,
    helper: String? = null,
    isError: Boolean = false,
) {
    // When helper is null, supportingText is null rather than an empty lambda, so the field
    // reserves no supporting line at all.
    OutlinedTextField(
        value,
        onChange,
        Modifier.fillMaxWidth(),
        label = { Text(label, fontSize = 13.sp) },
        leadingIcon = { Icon(icon, null, Modifier.size(18.dp), tint = NativePalette.blue) },
        supportingText = helper?.let { { Text(it, fontSize = 11.sp) } },
        isError = isError,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        shape = RoundedCornerShape(12.dp),
    )
}

/** Liste déroulante : [options] sont des paires (valeur, libellé). */
@Composable
internal fun FinPicker(
    label: String,
    value: String,
    options: List<Pair<String, String>>,
    onChange: (String) -> Unit,
    icon: ImageVector,
) {
    // The open flag belongs to this picker instance. It is reset when the menu is dismissed and
    // when an option is chosen.
    val open = remember { mutableStateOf(false) }
    // The Box places the DropdownMenu at the clickable row, so the menu opens there.
    Box {
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .border(1.dp, NativePalette.line, RoundedCornerShape(12.dp))
                .clickable { open.value = true }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is 18 dp and blue, to match FinField so pickers and fields line up in the
            // same form.
            Icon(icon, null, Modifier.size(18.dp), tint = NativePalette.blue)
            // weight(1f) gives the label and value the remaining width of the row.
            Column(Modifier.weight(1f)) {
                // The caption is always the picker's label, shown small and muted above the
                // current choice.
                Text(label, color = NativePalette.muted, fontSize = 11.sp)
                // The label of the pair whose value matches is shown. If no pair matches, the raw
                // value is displayed instead, which is empty text when the value is "".
                Text(options.firstOrNull { it.first == value }?.second ?: value, color = NativePalette.text, fontSize = 14.sp)
            }
        }
        // Tapping an item closes the menu first and then reports the chosen value. Options that
        // share a value would show the first matching label.
        DropdownMenu(open.value, { open.value = false }) {
            // Each pair is destructured into the value sent to onChange and the text shown in the
            // menu.
            options.forEach { (optionValue, optionLabel) ->
                DropdownMenuItem(text = { Text(optionLabel) }, onClick = { open.value = false; onChange(optionValue) })
            }
        }
    }
}

/** Ligne libellé / valeur d'un reçu. */
@Composable
internal fun FinKv(label: String, value: String?, bold: Boolean = false) {
    // The label takes all the leftover width, which pushes the value flush to the right edge.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Labels are muted, so the values on the right stand out.
        Text(label, Modifier.weight(1f), color = NativePalette.muted, fontSize = 13.sp)
        // A null value is shown as "—", so missing receipt fields still get a row.
        Text(
            value ?: "—",
            color = NativePalette.text,
            fontSize = 13.sp,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.End,
        )
    }
}

/**
 * RoundedCornerShape(50) means corners of 50 percent, so the ends are fully round. The same colour
 * gives a soft background and a darker ink for the text.
 */
@Composable
internal fun FinPill(text: String, color: Color) {
    // The pill is small semibold text with 10 dp by 4 dp padding inside the rounded tint.
    Text(
        text,
        Modifier.clip(RoundedCornerShape(50)).background(NativePalette.soft(color)).padding(horizontal = 10.dp, vertical = 4.dp),
        color = NativePalette.ink(color),
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
