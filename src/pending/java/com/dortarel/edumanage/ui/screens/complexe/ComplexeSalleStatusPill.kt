package com.dortarel.edumanage.ui.screens.complexe

import androidx.compose.runtime.Composer
import com.dortarel.edumanage.data.network.ComplexeSalleDto
import com.dortarel.edumanage.ui.components.EduStatusPill
import com.dortarel.edumanage.ui.theme.EduColors

internal class ComplexeSalleStatusPill(
    private val salle: ComplexeSalleDto,
) : Function2<Composer?, Int, Unit> {
    override fun invoke(
        p1: Composer?,
        p2: Int,
    ) {
        // The label is the pupil count with an "él." suffix, so 25 gives "25 él.".
        EduStatusPill(
            label = "${salle.eleves} él.",
            color = EduColors.cyan,
        )
    }
}
