/*
 * Lays out the module chips in a wrapping row with 8 dp gaps both ways, then a muted 12 sp hint
 * beneath; the ColumnScope receiver means it must run inside a column.
 */
package com.dortarel.edumanage.ui.screens.complexe

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.complexe.StructureForm
import com.dortarel.edumanage.ui.theme.EduColors

/** Module chips and behavior hint content. */
@Composable
internal fun ColumnScope.ModulesContent(
    form: MutableState<StructureForm>,
    message: MutableState<String?>,
) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // ModuleChips needs the FlowRowScope this block supplies, so it can only be called inside
        // FlowRow.
        ModuleChips(form, message)
    }
    Text(
        "Sans module sélectionné, aucune restriction n'est appliquée à l'école.",
        color = EduColors.textMuted,
        fontSize = 12.sp,
    )
}
