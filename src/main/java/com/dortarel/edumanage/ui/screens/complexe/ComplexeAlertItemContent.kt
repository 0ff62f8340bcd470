/*
 * Renders one alert in a lazy list as a banner whose tint follows the alert level.
 */
package com.dortarel.edumanage.ui.screens.complexe

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.dortarel.edumanage.data.network.ComplexeAlerteDto
import com.dortarel.edumanage.ui.components.EduBanner
import com.dortarel.edumanage.ui.theme.EduColors

@Composable
internal fun LazyItemScope.ComplexeAlertItemContent(alerte: ComplexeAlerteDto) {
        // Only the exact strings "danger" (red) and "warning" (amber) are matched; any other level
        // falls back to cyan.
        EduBanner(
            message = alerte.message,
            tone = when (alerte.level) {
                "danger" -> EduColors.red
                "warning" -> EduColors.amber
                else -> EduColors.cyan
            },
        )
}
