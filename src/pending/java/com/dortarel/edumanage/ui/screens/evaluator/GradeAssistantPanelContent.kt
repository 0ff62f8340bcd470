/*
 * Renders the grade assistant panel from an AssistantReport. It shows a row of three equal-width
 * statistics, then up to six clickable issue hints, then one count of ungraded students. Each
 * issue hint passes its id back through onJump, so the caller decides where to move.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Insights
import androidx.compose.material.icons.rounded.PendingActions
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dortarel.edumanage.ui.native_.NativePalette

/**
 * Contenu du panneau d'aide à la saisie : trois statistiques (moyenne,
 * réussite, écart), puis au plus six anomalies (hors cases vides), puis
 * la balise informative des cases vides.
 */
@Composable
fun GradeAssistantPanelContent(
    report: AssistantReport,
    onJump: (Int) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
            // Shows the average over the maximum grade, both through formatGrade, or a dash when
            // the report has no average.
            Stat(
                label = "Moyenne",
                value = report.average?.let { "${formatGrade(it)}/${formatGrade(report.max)}" } ?: "—",
                color = NativePalette.blue,
                modifier = Modifier.weight(1f),
            )
            // The pass rate is success times 100 divided by entered in integer arithmetic, so 7
            // out of 9 gives 77%. The entered check avoids dividing by zero.
            Stat(
                label = "Réussite",
                value = if (report.entered > 0) "${report.success * 100 / report.entered}%" else "—",
                color = NativePalette.green,
                modifier = Modifier.weight(1f),
            )
            // The range is written lowest first and needs both bounds; otherwise a dash is shown.
            Stat(
                label = "Écart",
                value = if (report.highest != null && report.lowest != null) "${formatGrade(report.lowest)}–${formatGrade(report.highest)}" else "—",
                color = NativePalette.purple,
                modifier = Modifier.weight(1f),
            )
        }
        // Missing issues are left out here because the last hint reports them as a single count;
        // the rest are cut to the first six in report order.
        val shown = report.issues.filter { it.kind != IssueKind.Missing }.take(6)
        // The completion hint requires a non-empty sheet, so a report whose total is zero never
        // claims to be complete.
        if (shown.isEmpty() && report.missing == 0 && report.total > 0) {
            Hint(Icons.Rounded.CheckCircle, NativePalette.green, "Fiche complète. Relisez une dernière fois puis enregistrez.")
        }
        shown.forEach { item ->
            val (icon, tint) = when (item.kind) {
                IssueKind.Invalid -> Icons.Rounded.ErrorOutline to NativePalette.pink
                IssueKind.Outlier -> Icons.Rounded.Insights to NativePalette.orange
                IssueKind.Correction -> Icons.Rounded.WarningAmber to NativePalette.purple
                IssueKind.Missing -> Icons.Rounded.PendingActions to NativePalette.orange
            }
            Hint(icon, tint, "${item.name} — ${item.message}", onClick = { onJump(item.id) })
        }
        if (report.missing > 0) {
            Hint(Icons.Rounded.PendingActions, NativePalette.orange, "${report.missing} élève(s) sans note. Une case vide n'est jamais transformée en zéro.")
        }
    }
}
