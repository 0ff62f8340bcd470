/*
 * Shows the suffix beside a score field: a short label for the special codes, or else "/" followed
 * by the item's maximum as formatted by num.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.network.GbItem

/** Libellé affiché selon la valeur saisie : code spécial ou note maximale. */
class GradebookScoresPageValueLabel(private val v: String, private val item: GbItem) {
@Composable operator fun invoke() {
    // Matching is exact and case-sensitive, so "ABS" falls through to the maximum label.
    val text = when (v) {
        "nr" -> "N.R."
        "disp" -> "Disp."
        "abs" -> "Abs."
        else -> "/" + num(item.max)
    }
    Text(text, fontSize = 12.sp)
}
}
