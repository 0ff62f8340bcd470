/*
 * Renders the text of a receipt-page button inside a row: "Nouveau paiement" when fresh is true,
 * otherwise "Retour aux paiements", always semi-bold in NativePalette.Blue. Callers invoke an
 * instance like a composable function.
 */
package com.dortarel.edumanage.ui.screens.finance

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.dortarel.edumanage.ui.native_.NativePalette

internal class ReceiptPageTextButtonContent(
    private val fresh: Boolean,
) {
    @Composable
    @Suppress("ktlint:standard:function-naming")
    operator fun invoke(rowScope: RowScope) {
        Text(
            text = if (fresh) "Nouveau paiement" else "Retour aux paiements",
            color = NativePalette.Blue,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
