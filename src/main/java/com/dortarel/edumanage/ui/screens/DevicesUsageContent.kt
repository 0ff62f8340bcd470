/*
 * Shows usage statistics by handing them unchanged to UsageHero.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.runtime.Composable
import com.dortarel.edumanage.data.license.UsageStats

@Composable
internal fun DevicesUsageContent(
    stats: UsageStats,
) {
    UsageHero(stats)
}
