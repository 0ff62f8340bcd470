/*
 * Composable body of a discipline convocation card that reads a DisciplineConvocationDto and draws
 * a header row, with the student, details and a status pill, and then, for users who may convoke,
 * a row of chips offering every other status. Each chip hands the screen's coroutine scope, API
 * client, shared busyId and callbacks to setStatut. Status labels and colors come from
 * CONVOCATION_STATUTS and convocationColor, keyed by the status code.
 */
package com.dortarel.edumanage.ui.screens.discipline

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.network.DisciplineConvocationDto
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.ui.components.EduChip
import com.dortarel.edumanage.ui.components.EduStatusPill
import com.dortarel.edumanage.ui.theme.EduColors

import kotlinx.coroutines.CoroutineScope

/**
 * Renders one convocation row. The status chips go through setStatut, which reports back through
 * the screen's callbacks.
 */
@Composable
internal fun ColumnScope.DisciplineConvocationCardContent(
    dto: DisciplineConvocationDto,
    canConvoquer: Boolean,
    scope: CoroutineScope,
    api: EduApiClient,
    busyId: Int,
    onBusyId: (Int) -> Unit,
    onMessage: (String?) -> Unit,
    onRefresh: () -> Unit,
) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives this column all the width the pill leaves, so the pill stays at the
            // right edge.
            Column(Modifier.weight(1f)) {
                // A blank name, whether empty or whitespace, falls back to the matricule.
                Text(
                    text = dto.nomEleve.ifBlank { dto.matricule },
                    color = EduColors.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Only non-blank parts are joined; for example classe "3A", a blank reference and
                // canal "SMS" give "3A · SMS", and if all three are blank the text is empty.
                Text(
                    text = listOf(dto.classe, dto.reference, dto.canal).filter { it.isNotBlank() }.joinToString(" \u00b7 "),
                    color = EduColors.textMuted,
                    fontSize = 11.sp,
                )
                if (dto.motif.isNotBlank()) {
                    Text(
                        text = dto.motif,
                        color = EduColors.textSecondary,
                        fontSize = 12.sp,
                        maxLines = 2,
                    )
                }
                // take(16) keeps at most the first 16 characters and leaves shorter values whole.
                if (dto.dateRdv.isNotBlank()) {
                    Text(
                        text = "RDV : ${dto.dateRdv.take(16)}",
                        color = EduColors.textMuted,
                        fontSize = 11.sp,
                    )
                }
            }
            // An unknown status code has no pair in CONVOCATION_STATUTS, so the raw code is shown
            // as the label.
            EduStatusPill(
                label = CONVOCATION_STATUTS.firstOrNull { it.first == dto.statut }?.second ?: dto.statut,
                color = convocationColor(dto.statut),
            )
        }
        // The chips are only composed when canConvoquer is true; otherwise the card is read-only.
        if (canConvoquer) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp)
                    .horizontalScroll(rememberScrollState()),
            ) {
                // The current status gets no chip. Horizontal scroll keeps the chips on one line
                // even when they are wider than the card.
                CONVOCATION_STATUTS.forEach { (code, label) ->
                    if (code != dto.statut) {
                        // The chip is drawn unselected, so selectedColor only carries the target
                        // status color.
                        EduChip(
                            // An ellipsis marks the convocation whose status update is in progress
                            label = if (busyId == dto.id) "\u2026" else label,
                            selected = false,
                            onClick = {
                                setStatut(scope, busyId, onBusyId, api, onMessage, onRefresh, dto.id, code)
                            },
                            selectedColor = convocationColor(code),
                        )
                    }
                }
            }
        }
}
