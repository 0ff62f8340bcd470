/*
 * Shows a student's conduct code in a pill coloured by conduiteColor on that code, with a dash
 * when the code is blank.
 */
package com.dortarel.edumanage.ui.screens.discipline

import androidx.compose.runtime.Composable

import com.dortarel.edumanage.data.network.DisciplineConduiteDto
import com.dortarel.edumanage.ui.components.EduStatusPill

@Composable
internal fun ConduiteStatusPill(c: DisciplineConduiteDto) {
    EduStatusPill(
        c.codeConduite.ifBlank { "—" },
        conduiteColor(c.codeConduite),
    )
}
