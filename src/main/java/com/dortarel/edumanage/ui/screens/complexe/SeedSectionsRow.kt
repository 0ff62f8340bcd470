/*
 * Shows a label beside a switch bound to the form's seedSections flag; toggling replaces the whole
 * form state with a copy carrying the new value, so every reader of form recomposes.
 */
package com.dortarel.edumanage.ui.screens.complexe

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.complexe.StructureForm
import com.dortarel.edumanage.ui.theme.EduColors

/** Single row: "Créer les sections…" + switch. */
@Composable
internal fun ColumnScope.SeedSectionsRow(form: MutableState<StructureForm>) {
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label all width the switch leaves, pushing the switch to the row's
        // end and letting long text wrap.
        Text(
            "Créer les sections Maternelle, Primaire et Secondaire",
            Modifier.weight(1f), color = EduColors.textPrimary, fontSize = 14.sp,
        )
        // Only seedSections changes here; the other form fields carry over through copy.
        Switch(
            checked = form.value.seedSections,
            onCheckedChange = { form.value = form.value.copy(seedSections = it) },
        )
    }
}
