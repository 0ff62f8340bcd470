/*
 * Lays out one payment row per transaction in a column, passing true as the second argument to
 * every row except the first.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.dortarel.edumanage.data.network.PortalTransaction

/** Lignes de paiement ; chaque ligne après la première est séparée de la précédente. */
@Composable
private fun ColumnScope.PaymentRowList(list: List<PortalTransaction>) {
    var first = true
    // For [a, b, c] the flags are false, true, true; an empty list draws nothing.
    list.forEach { t -> PaymentRow(t, !first); first = false }
}
