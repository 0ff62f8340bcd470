/*
 * Shows an amber payments banner with the student's remaining balance, adding a prior-year
 * breakdown only when earlier debt exists.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.runtime.Composable
import com.dortarel.edumanage.data.network.FinanceStudentResponse
import com.dortarel.edumanage.ui.components.EduBanner
import com.dortarel.edumanage.ui.theme.EduColors

private class FinanceBanner(
    private val fin: FinanceStudentResponse,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        EduBanner(
            text =
                if (fin.detteAnterieure > 0.009) {
                    "Reste à payer : ${fmtMoney(fin.totalRestant)} $ (dont ${fmtMoney(fin.detteAnterieure)} $ d'années antérieures)"
                } else {
                    "Reste à payer sur l'année : ${fmtMoney(fin.totalRestant)} $"
                },
            color = EduColors.amber,
            icon = Icons.Outlined.Payments,
        )
    }
}
