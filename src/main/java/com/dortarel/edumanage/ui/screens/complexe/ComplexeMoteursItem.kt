/*
 * Places the moteur bars in an indigo-accented panel titled "Moteurs pédagogiques".
 * ComplexeMoteursContent is a ColumnScope extension, so it relies on EduPanel's content lambda
 * supplying that scope.
 */
package com.dortarel.edumanage.ui.screens.complexe

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Layers
import androidx.compose.runtime.Composable
import com.dortarel.edumanage.data.network.ComplexeDashboardResponse
import com.dortarel.edumanage.ui.components.EduPanel
import com.dortarel.edumanage.ui.theme.EduColors

@Composable
internal fun LazyItemScope.ComplexeMoteursItem(d: ComplexeDashboardResponse) {
    EduPanel(
        title = "Moteurs pédagogiques",
        icon = Icons.Filled.Layers,
        accent = EduColors.Indigo,
    ) {
        ComplexeMoteursContent(d)
    }
}
