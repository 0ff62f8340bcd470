/*
 * Renders one fee of a lazy list as an amber chip, picking the fee from items by the row index it
 * is invoked with.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.repository.Fee
import com.dortarel.edumanage.ui.components.EduChip
import com.dortarel.edumanage.ui.theme.EduColors

private class FeeItemContent(
    private val items: List<Fee>,
    private val feeState: MutableState<Fee?>,
    private val montantState: MutableState<String>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, i: Int) {
        // The index must lie within items, or the lookup throws.
        val fee = items[i]
        EduChip(
            label = "${fee.nom} · ${fmtMoney(fee.montant)} ${fee.devise}",
            selected = fee.id == feeState.value?.id,
            onClick = {
                feeState.value = fee
                montantState.value = fmtMoney(fee.montant)
            },
            color = EduColors.amber,
        )
    }
}
