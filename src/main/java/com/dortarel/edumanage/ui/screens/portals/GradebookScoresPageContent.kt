/*
 * Renders the action row at the bottom of the score-entry form, with a close button and a save
 * button. Save is enabled only when at least one student has changed, no entry is flagged invalid
 * and no save is running. Clicking it turns the current typed values of the changed students into
 * one map and hands it to onSave. The row reads changed, values and invalid as given, so they must
 * be recomputed for it to follow new edits.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dortarel.edumanage.data.network.GbStudent
import com.dortarel.edumanage.ui.native_.NativeButton

/** Barre d'actions du formulaire de saisie. */
class GradebookScoresPageContent(private val onBack: () -> Unit, private val busy: Boolean, private val onSave: (Map<String, String>) -> Unit, private val changed: List<GbStudent>, private val values: SnapshotStateMap<String, String>, private val invalid: Set<String>) {
@Composable operator fun invoke() {
    Row(
        modifier = Modifier.fillMaxWidth().padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The close button has weight 1 and the save button 1.4, so close gets 1/2.4, about 42% of
        // the width left after spacing.
        OutlinedButton(onClick = onBack, modifier = Modifier.weight(1f).heightIn(min = 50.dp), shape = RoundedCornerShape(12.dp)) { Text("Fermer") }
        // The payload covers only changed students, keyed by matricule. A matricule absent from
        // values is sent as an empty string, and an entry such as " 12,5 " is sent as "12.5".
        NativeButton(
            text = if (busy) "Enregistrement…" else "Enregistrer",
            icon = Icons.Rounded.Save,
            loading = busy,
            enabled = changed.isNotEmpty() && invalid.isEmpty() && !busy,
            onClick = {
                val payload = changed.associate { it.matricule to (values[it.matricule] ?: "").trim().replace(',', '.') }
                onSave(payload)
            },
            modifier = Modifier.weight(1.4f),
        )
    }
}
}
