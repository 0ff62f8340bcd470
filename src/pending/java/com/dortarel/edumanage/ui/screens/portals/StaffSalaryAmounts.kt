package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.network.StaffSalary
import com.dortarel.edumanage.ui.native_.NativePalette

/**
 * Latest salary card. Every amount uses the same currency cur.
 */
internal class StaffSalaryAmounts(
    private val s: StaffSalary,
    private val cur: String,
) {
    @Composable
    operator fun invoke() {
        Text(
            "Dernier salaire · ${s.periode}",
            color = NativePalette.muted,
            fontSize = 12.sp,
        )
        Text(
            s.net.money(cur),
            color = NativePalette.text,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            "Brut ${s.brut.money(cur)} · Primes ${s.primes.money(cur)} · " +
                "Retenues ${s.retenues.money(cur)}",
            color = NativePalette.muted,
            fontSize = 12.sp,
        )
        // The status pill is only shown when a status is set; statuses starting with "pay" count as paid.
        if (s.statut.isNotBlank()) {
            // Only the first letter is upper-cased for display, e.g. "payé" becomes "Payé". The
            // paid check ignores case, so "PAYE" also shows green.
            StatusPill(
                label = s.statut.replaceFirstChar { it.uppercase() },
                color = if (s.statut.lowercase().startsWith("pay")) NativePalette.green else NativePalette.orange,
            )
        }
    }
}
