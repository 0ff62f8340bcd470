package com.dortarel.edumanage.ui.screens.librarynative

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.ui.native_.NativePalette

private class LoanDeskEmptyMessage(
    private val listQueryState: MutableState<String>,
    private val tabState: MutableState<Int>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Text(
            when {
                // Order matters: a non-blank search wins over the tab, so searching on tab 1 shows
                // the search message.
                listQueryState.value.isNotBlank() ->
                    "Aucun prêt ne correspond à la recherche."
                // Tab 1 gets the overdue wording; any other tab falls back to current loans.
                tabState.value == 1 -> "Aucun prêt en retard."
                else -> "Aucun prêt en cours."
            },
            color = NativePalette.muted,
            fontSize = 13.sp,
        )
    }
}
