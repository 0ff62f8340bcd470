/*
 * Wraps a call to AmountHero in a no-argument composable object holding the student, the amount
 * and the shared fee state.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.repository.Fee
import com.dortarel.edumanage.data.repository.Student

private class AmountHeroContent(
    private val selectedStudent: Student?,
    private val amount: Double,
    private val feeState: MutableState<Fee?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        AmountHero(
            selectedStudent,
            amount,
            devise = feeState.value?.devise ?: "",
            feeNom = feeState.value?.nom ?: "",
        )
    }
}
