/*
 * Draws a 24 dp tinted icon whose shape shows a finance state: a verified mark when settled, a
 * wallet otherwise.
 */
package com.dortarel.edumanage.ui.native_

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.Verified
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private class HomeInsightsFinanceIcon(
    private val settled: Boolean,
    private val c: Color,
) {
    @Composable
    fun Content() {
    Icon(
        imageVector = if (settled) Icons.Rounded.Verified else Icons.Rounded.AccountBalanceWallet,
        contentDescription = null,
        modifier = Modifier.size(24.dp),
        tint = c,
    )
    }

}
