/*
 * Renders one row of a teacher's attribution picker: an optional checkbox, the offered entry's
 * name and details, and a trailing status label or hours field. Selection lives in a shared
 * MutableState map from offered key to hours. The checkbox adds or removes this row's key, and the
 * hours field overwrites its value. Each recomposition reads the map back, so the caller sees the
 * same selection.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.network.TaOffered
import com.dortarel.edumanage.data.network.TeacherAttributions
import com.dortarel.edumanage.ui.native_.NativePalette
import kotlin.math.abs

/**
 * picked is passed in rather than read from selectedState, so it changes only when the caller
 * rebuilds the row with a new value.
 */
internal class TeacherAttributionsCardContent(
    private val canPick: Boolean,
    private val picked: Boolean,
    private val selectedState: MutableState<Map<String, Int>>,
    private val offered: TaOffered,
    private val attributions: TeacherAttributions,
    private val diff: Double?,
) {
    @Composable
    fun ColumnScope.Content() {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            if (canPick) {
                // Checking adds the key with offered.hours, or 0 when that is null, as its
                // starting hours. Unchecking removes the key entirely. The map is replaced rather
                // than mutated, so each write is a new state value.
                Checkbox(
                    checked = picked,
                    onCheckedChange = { on ->
                        selectedState.value =
                            if (on) selectedState.value + (offered.key to (offered.hours ?: 0))
                            else selectedState.value - offered.key
                    },
                )
            }
            Column(Modifier.weight(1f)) {
                Text(offered.name, color = NativePalette.text, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(
                    "${sourceLabel(offered.source)} · max ${num(offered.max)}${if (offered.exam) " · examen" else ""}",
                    color = NativePalette.muted, fontSize = 12.sp,
                )
                // Copying diff to a local lets the smart cast to non-null work inside the if.
                val d = diff
                // The 0.001 tolerance hides near-zero differences: 0.0004 shows nothing, -1.5
                // prints without a sign prefix, and 2.0 prints as +2.
                if (offered.active && d != null && abs(d) > 0.001) {
                    Text(
                        "Votre maximum : ${num(offered.yourMax ?: 0.0)} (${if (d > 0) "+" else ""}${num(d)} par rapport au programme)",
                        color = NativePalette.ink(NativePalette.orange), fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            when {
                // when takes the first match. An active entry shows Actif even if it is also
                // taken. The hours field appears only for a picked entry that is neither active
                // nor taken, and only when hoursSupported is true; otherwise nothing trails the
                // row.
                offered.active -> Text("Actif", color = NativePalette.ink(NativePalette.green), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                offered.taken -> Text("Déjà attribué", color = NativePalette.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                picked && attributions.hoursSupported -> {
                    val cur = selectedState.value[offered.key] ?: 0
                    // For example, typing 7a5 keeps 75, which is capped to 40. Clearing the field
                    // stores 0, so the key stays selected.
                    OutlinedTextField(
                        value = cur.toString(),
                        onValueChange = { v ->
                            // Keep digits only, at most two, capped at 40 hours
                            val n = v.filter { it.isDigit() }.take(2).toIntOrNull() ?: 0
                            selectedState.value = selectedState.value + (offered.key to n.coerceAtMost(40))
                        },
                        modifier = Modifier.width(84.dp),
                        label = { Text("Heures") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                    )
                }
            }
        }
    }
}
