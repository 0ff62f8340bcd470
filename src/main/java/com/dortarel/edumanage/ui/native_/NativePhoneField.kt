/*
 * Renders a phone input made of a country prefix button and a national-number field, and reports
 * each edit to the caller as `+<dial><digits>`, or as an empty string when no digits remain. The
 * composable keeps country, national digits, sheet visibility and a pause flag as local state, and
 * derives validity, error colour and helper text from them on every recomposition. Typing goes
 * through onValueChange, which cleans the digits and may switch country. A keyed LaunchedEffect
 * raises the pause flag, and a bottom sheet lets the user pick a country from
 * PhoneNumbers.countries.
 */
package com.dortarel.edumanage.ui.native_

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.phone.PhoneCountry
import com.dortarel.edumanage.data.phone.PhoneNumbers

import kotlinx.coroutines.delay

/**
 * Téléphone : picker de pays (drapeau + indicatif) + champ national groupé,
 * validé via [PhoneNumbers] et émis normalisé `+<indicatif><chiffres>`
 * (chaîne vide si aucun chiffre n'est saisi).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NativePhoneField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Parsed only on first composition, so a later change of value from the caller does not reset
    // country or national.
    val initial = remember { PhoneNumbers.parse(value) }
    // Falls back to PhoneNumbers.default when the stored value does not parse or carries no
    // country.
    var country by remember { mutableStateOf(initial?.country ?: PhoneNumbers.default) }
    var national by remember { mutableStateOf(initial?.national.orEmpty()) }
    var picking by remember { mutableStateOf(false) }
    // Passe à vrai après une pause de frappe : un numéro trop court ne s'affiche
    // en erreur qu'à ce moment-là.
    var touched by remember { mutableStateOf(false) }

    // Example: national "0102" with dial "225" gives "+2250102"; blank digits give "", so clearing
    // the field clears the stored value.
    fun emit(n: String, c: PhoneCountry) = onValueChange(if (n.isBlank()) "" else "+${c.dial}$n")

    // The check mark and green helper text depend on this, and an empty field is never valid.
    val valid = national.isNotBlank() && PhoneNumbers.isValid(country, national)
    // Shortest accepted length for the country, or 0 when lengths is empty, in which case
    // stillTyping can never be true.
    val minLen = country.lengths.minOrNull() ?: 0
    // Example: lengths [8, 9] and 5 digits before the pause give stillTyping, and the helper reads
    // "Encore 3 chiffre(s)".
    val stillTyping = national.isNotBlank() && national.length < minLen && !touched
    // An error needs digits that are not valid and are not still being typed, so it appears only
    // for a wrong full-length number or, after the pause, for a short one.
    val error = national.isNotBlank() && !valid && !stillTyping

    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Préfixe pays cliquable
            Row(
                Modifier
                    .height(56.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .border(1.dp, NativePalette.line, RoundedCornerShape(12.dp))
                    .background(NativePalette.field)
                    .clickable(enabled = enabled, role = Role.Button, onClickLabel = "Choisir le pays") { picking = true }
                    .padding(horizontal = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(country.flag, fontSize = 20.sp)
                Text("+${country.dial}", color = NativePalette.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Icon(Icons.Rounded.ExpandMore, null, modifier = Modifier.size(18.dp), tint = NativePalette.muted)
            }
            // The shown text is the grouped form, but national holds digits only; onValueChange
            // strips spaces and other separators again through the isDigit filter.
            OutlinedTextField(
                value = PhoneNumbers.group(national),
                onValueChange = { typed ->
                    // Tape tolérante (le rouge ne se montre que si incorrect, et après
                    // une courte pause — jamais pendant la frappe) :
                    // — collage ou saisie d'un +indicatif → on bascule de pays ;
                    // — "00…" international → on se cale sur le "+" ;
                    // — ailleurs, les 0 de tête sont retirés, sauf pour les pays
                    //   qui les gardent.
                    val d = typed.filter(Char::isDigit)
                    val keepsZero = country.iso == "CI" || country.iso == "CG" || country.iso == "GA" ||
                        country.iso == "BJ" || country.iso == "IT" // ces pays écrivent leur numéro avec le 0
                    val cleaned = when {
                        // The "+" test uses the raw text, while the "00" test uses the digit-only
                        // string, so "00 …" with spaces also counts as international.
                        typed.trim().startsWith("+") || d.startsWith("00") -> {
                            // On a match, the parsed country replaces the current one only when
                            // parse found one, and the national part comes from parse, not from d.
                            PhoneNumbers.parse(typed)?.let { found ->
                                found.country?.let { country = it }
                                // Every branch caps the national part at 12 digits.
                                found.national.take(12)
                            } ?: national // indicatif non reconnu : on garde la saisie précédente
                        }
                        // Leading zeros are kept only for the listed ISO codes; elsewhere "0612"
                        // becomes "612".
                        keepsZero -> d.take(12)
                        else -> d.trimStart('0').take(12)
                    }
                    if (cleaned != national) touched = false
                    national = cleaned
                    emit(cleaned, country)
                },
                modifier = Modifier.weight(1f),
                enabled = enabled,
                label = { Text(label) },
                placeholder = { Text(PhoneNumbers.group(country.example)) },
                trailingIcon = if (valid) {
                    { Icon(Icons.Rounded.CheckCircle, null, tint = NativePalette.ink(NativePalette.green)) }
                } else {
                    // No trailing icon unless the number is valid.
                    null
                },
                isError = error,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                singleLine = true,
            )
        }
        // Branch order matters: blank text shows the hint, validity wins over stillTyping, and
        // anything else is reported as invalid, even during the pause window once touched is true.
        val supporting = when {
            national.isBlank() -> "Numéro WhatsApp de préférence · ${country.hint}"
            // Shows the grouped number after the dial code, e.g. "+<dial> <groups>".
            valid -> "Numéro valide · +${country.dial} ${PhoneNumbers.group(national)} · utilisé aussi pour WhatsApp"
            stillTyping -> "Encore ${minLen - national.length} chiffre(s) · ${country.hint}"
            else -> "Numéro ${country.name} invalide · ${country.hint}"
        }
        Text(
            supporting,
            modifier = Modifier.padding(start = 4.dp),
            color = when {
                valid -> NativePalette.ink(NativePalette.green)
                // Pink only when error holds; digits that are still being typed stay muted.
                error -> NativePalette.pink
                else -> NativePalette.muted
            },
            fontSize = 11.5.sp,
        )
    }

    // Marque la saisie comme terminée 1,8 s après la dernière frappe.
    LaunchedEffect(national) {
        // A blank field never starts the timer, so touched stays false and no error can appear.
        if (national.isNotBlank()) {
            // Keyed on national, so each new value cancels the pending delay and starts it again;
            // touched flips only after 1.8 s without a change.
            delay(1800)
            touched = true
        }
    }

    // The sheet stays composed only while picking is true, so its inner state is dropped when it
    // closes.
    if (picking) {
        ModalBottomSheet(onDismissRequest = { picking = false }) {
            // Remembered inside the sheet content, so the search text starts empty each time the
            // sheet opens.
            var search by remember { mutableStateOf("") }
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp).navigationBarsPadding(),
                verticalArrangement = Arrangement.Top,
            ) {
                Text("Indicatif du pays", color = NativePalette.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = search,
                    onValueChange = { search = it },
                    placeholder = { Text("Rechercher un pays ou un indicatif") },
                    leadingIcon = { Icon(Icons.Rounded.Search, null) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
                // Example: "+22" becomes "22" and matches countries whose dial starts with "22";
                // "ci" matches the ISO code exactly or any name containing it.
                val q = search.trim().lowercase().removePrefix("+")
                val list = PhoneNumbers.countries.filter { c ->
                    q.isEmpty() || c.name.lowercase().contains(q) ||
                        c.dial.startsWith(q) || c.iso.lowercase() == q
                }
                // The height cap keeps the list scrollable inside the sheet instead of growing
                // with the number of countries.
                LazyColumn(Modifier.fillMaxWidth().heightIn(max = 420.dp).padding(top = 6.dp)) {
                    // LazyColumn keys must be unique, so each iso may appear only once in
                    // PhoneNumbers.countries.
                    items(list, key = { it.iso }) { c ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .background(if (c == country) NativePalette.soft(NativePalette.blue) else Color.Transparent)
                                .clickable(role = Role.Button) {
                                    // The delegated country reads back the new value at once, so
                                    // the emit call below uses the chosen dial code.
                                    country = c
                                    picking = false
                                    // The digits are kept as typed and re-emitted under the new
                                    // country, so the leading-zero rule for the new country is not
                                    // re-applied here.
                                    emit(national, country)
                                }
                                .padding(horizontal = 10.dp, vertical = 12.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(c.flag, fontSize = 22.sp)
                            Text(c.name, modifier = Modifier.weight(1f), color = NativePalette.text, fontSize = 15.sp)
                            Text("+${c.dial}", color = NativePalette.muted, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
                // Leaves bottom space under the list, above the navigation bar padding.
                Spacer(Modifier.height(12.dp))
            }
        }
    }
}

/** Une valeur stockée est exploitable si elle est vide ou si elle se normalise. */
fun phoneOk(value: String): Boolean =
    value.isBlank() || PhoneNumbers.normalize(value) != null
