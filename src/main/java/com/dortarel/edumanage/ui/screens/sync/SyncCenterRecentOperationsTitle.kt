/*
 * Renders a lazy-list heading in the theme's secondary text colour, introducing recent operations
 * with a stated limit of 100.
 */
package com.dortarel.edumanage.ui.screens.sync

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.dortarel.edumanage.ui.theme.EduColors

@Composable
fun LazyItemScope.SyncCenterRecentOperationsTitle() {
    Text(
        text = "Opérations récentes · 100 maximum",
        color = EduColors.textSecondary,
    )
}
