/*
 * Draws one value bar per moteur, in list order, with 1 dp border-coloured dividers between them.
 * An empty moteurs list draws nothing.
 */
package com.dortarel.edumanage.ui.screens.complexe

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dortarel.edumanage.data.network.ComplexeDashboardResponse
import com.dortarel.edumanage.ui.components.EduValueBar
import com.dortarel.edumanage.ui.theme.EduColors

@Composable
internal fun ColumnScope.ComplexeMoteursContent(d: ComplexeDashboardResponse) {
    d.moteurs.forEachIndexed { idx, m ->
        EduValueBar(
            label = "${m.label} (${m.sections})",
            value = m.tauxReussite?.let { "${it.formatUsd()}%" } ?: "—",
            progress = ((m.tauxReussite ?: 0.0) / 100.0).toFloat(),
            color = try {
                // If parsing couleur throws anything, the bar falls back to the primary colour and
                // the panel still renders.
                parseHexColor(m.couleur)
            } catch (_: Throwable) {
                EduColors.Primary
            },
            hint = "${m.eleves} élève(s)",
        )
        // Skipping the last index keeps dividers between bars only, never after the final one.
        if (idx != d.moteurs.lastIndex) {
            Box(Modifier.fillMaxWidth().height(1.dp).background(EduColors.Border))
        }
    }
}
