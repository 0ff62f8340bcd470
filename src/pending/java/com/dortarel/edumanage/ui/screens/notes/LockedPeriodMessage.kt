/*
 * Shows the red notice that grade entry for the named period is locked by the administration.
 */
package com.dortarel.edumanage.ui.screens.notes

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.ui.theme.EduColors

@Composable
internal fun ColumnScope.LockedPeriodMessage(periodName: String) {
    Text(
        "Saisie verrouillée par la direction pour « $periodName ». " +
            "Vous ne pouvez ni saisir ni modifier les notes tant que la direction n'a pas autorisé cette période.",
        fontSize = 13.sp, color = EduColors.red)
}
