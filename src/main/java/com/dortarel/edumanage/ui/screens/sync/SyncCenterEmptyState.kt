/*
 * Renders a lazy-list placeholder through EduEmptyState, saying that this account's entries will
 * show up here once there are any.
 */
package com.dortarel.edumanage.ui.screens.sync

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.dortarel.edumanage.ui.components.EduEmptyState

@Composable
fun LazyItemScope.SyncCenterEmptyState() {
    EduEmptyState(
        title = "Aucune opération",
        message = "Les saisies de ce compte apparaîtront ici.",
    )
}
