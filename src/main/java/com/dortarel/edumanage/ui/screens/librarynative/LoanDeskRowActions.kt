/*
 * Builds the two toolbar buttons of the loan desk. The scan button records ScanTarget.ANY in
 * scanTargetState through startScan before running the scan callback. The refresh button only
 * increments reloadTickState, so code that reads that counter sees a new value on each tap.
 */
package com.dortarel.edumanage.ui.screens.librarynative

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class LoanDeskRowActions(
    private val scan: () -> Unit,
    private val scanTargetState: MutableState<ScanTarget>,
    private val reloadTickState: MutableState<Int>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Keyed on scan, so the click lambda is rebuilt whenever a different scan callback is
        // passed.
        val onScan = remember(scan) {
            {
                startScan(
                    scan = scan,
                    scanTargetState = scanTargetState,
                    target = ScanTarget.ANY,
                )
            }
        }
        IconButton(
            onClick = onScan,
        ) { Icon(Icons.Rounded.QrCodeScanner, contentDescription = "Scanner") }
        // Has no key, so the lambda keeps the reloadTickState captured at construction; one tap
        // takes the value from 0 to 1, for example.
        val onReload = remember {
            { reloadTickState.value += 1 }
        }
        IconButton(
            onClick = onReload,
        ) { Icon(Icons.Rounded.Refresh, contentDescription = "Actualiser") }
    }
}
