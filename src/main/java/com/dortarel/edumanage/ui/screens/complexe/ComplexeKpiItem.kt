/*
 * Wraps the KPI grid in FadeInUp with delayMillis 60, one step after the hero item's 0, inside a
 * lazy list item.
 */
package com.dortarel.edumanage.ui.screens.complexe

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dortarel.edumanage.data.network.ComplexeDashboardResponse
import com.dortarel.edumanage.ui.components.FadeInUp

@Composable
internal fun LazyItemScope.ComplexeKpiItem(d: ComplexeDashboardResponse) {
    FadeInUp(delayMillis = 60) {
        ComplexeKpiGridContent(d)
    }
}
