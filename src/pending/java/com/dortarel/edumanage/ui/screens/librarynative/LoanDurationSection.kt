/*
 * Offers borrowing periods as segments and writes the chosen number of days into durationState. A
 * null state stands for the member's default, and 0 means no due date. The choices are fixed
 * periods merged with the member's default, plus the no-limit option for teachers.
 */
package com.dortarel.edumanage.ui.screens.librarynative

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.network.LoanDeskMember
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.native_.NativeSegments

import kotlin.ranges.coerceAtLeast

/** "Durée" step: borrowing-period picker for the selected member. */
internal class LoanDurationSection(
    private val member: LoanDeskMember,
    private val durationState: MutableState<Int?>,
) {
    @Composable
    fun ColumnScope.Content() {
        // Teachers alone may get no due date: offer Illimité for them.
        val values = (listOf(7, 14, 21, 30) + member.dureeDefaut.coerceAtLeast(1))
            .distinct()
            .sorted()
            .let { if (member.estEnseignant) it + 0 else it }
        val labels = values.map { if (it == 0) "Illimité" else "$it j" }
        val current = durationState.value ?: member.dureeDefaut
        // If current is missing from values, indexOf returns -1 and the first segment is
        // highlighted. For example, a non-teacher with a default of 0 and a null state gets -1,
        // while the state itself stays null until a segment is tapped.
        val selected = values.indexOf(current).coerceAtLeast(0)
        NativeSegments(labels, selected) { durationState.value = values[it] }
        // The text is built from current, not from the highlighted segment, and shows the default
        // as "illimité" when it is 0.
        Text(
            text = if (current == 0) {
                "Sans date de retour (réservé aux enseignants)."
            } else {
                "Retour prévu dans $current jour(s) · défaut ${member.categ.lowercase()} : " +
                    "${if (member.dureeDefaut == 0) "illimité" else "${member.dureeDefaut} j"}."
            },
            color = NativePalette.muted,
            fontSize = 12.sp,
        )
    }
}
