/*
 * Renders each teacher field either as a read-only line with a correction button or as an editor
 * chosen by the field's kind. Stored values pass through current, while edits go only into draft;
 * a key present in draft overrides current from then on. Generic text edits are cut to 120
 * characters, and phone edits are passed on unchanged.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.native_.NativePhoneField

/**
 * Champs d'identité du professeur.
 *
 * Chaque champ a un verrouillage INDIVIDUEL : un champ présent dans [locked]
 * avec une valeur non vide est affiché en lecture seule ; sinon il est
 * modifiable. Les valeurs placeholder `0000…` ne sont jamais affichées et
 * sont traitées comme vides.
 *
 * [draft] : carte brouillon observable où sont écrites les saisies.
 * [askCorrection] : reçoit la clé du champ verrouillé dont le professeur
 * demande la correction.
 */
@Composable
fun ColumnScope.TeacherIdentityFields(
    values: Map<String, String>,
    locked: Set<String>,
    draft: SnapshotStateMap<String, String>,
    askCorrection: MutableState<String?>,
) {
    // Each editor reads draft[f.key] ?: current, so a field the user clears keeps showing ""
    // rather than reverting to the stored value, because ?: only falls back on null.
    TEACHER_FIELDS.forEach { f ->
        val current = (values[f.key] ?: "").takeUnless { it.startsWith("0000") } ?: ""
        // A whitespace-only value counts as blank, so " " leaves the field editable even when its
        // key is in locked.
        if (f.key in locked && current.isNotBlank()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Rounded.Lock, null, Modifier.size(16.dp), tint = NativePalette.green)
                Column(modifier = Modifier.weight(1f)) {
                    Text(f.label, color = NativePalette.muted, fontSize = 12.sp)
                    // Only the exact codes "M" and "F" are spelled out, and only for the sexe
                    // kind; any other stored code is shown as is.
                    val display = when {
                        f.kind == "sexe" && current == "M" -> "Masculin"
                        f.kind == "sexe" && current == "F" -> "Féminin"
                        else -> current
                    }
                    Text(display, color = NativePalette.text, fontWeight = FontWeight.SemiBold)
                }
                // This only records the key, and pressing the button of another locked field
                // replaces the earlier key.
                TextButton(onClick = { askCorrection.value = f.key }) { Text("Demander correction") }
            }
        } else when (f.kind) {
            "phone" -> NativePhoneField(
                value = draft[f.key] ?: current,
                onValueChange = { draft[f.key] = it },
                label = f.label,
            )
            "sexe" -> Column {
                Text(f.label, color = NativePalette.muted, fontSize = 12.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Until the first click, chosen comes from current, so a stored "M" preselects
                    // Masculin, and any other code leaves both chips unselected.
                    listOf("M" to "Masculin", "F" to "Féminin").forEach { (code, libelle) ->
                        val chosen = draft[f.key] ?: current
                        // Clicking a selected chip writes the same code again, so a choice can be
                        // changed but never cleared here.
                        FilterChip(
                            selected = chosen == code,
                            onClick = { draft[f.key] = code },
                            label = { Text(libelle) },
                        )
                    }
                }
            }
            else -> OutlinedTextField(
                value = draft[f.key] ?: current,
                onValueChange = { draft[f.key] = it.take(120) },
                label = { Text(f.label) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
