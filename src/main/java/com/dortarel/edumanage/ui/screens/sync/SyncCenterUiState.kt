/*
 * Holds the immutable snapshot the sync view model emits for the screen. Its defaults describe a
 * signed-out, still-loading screen with no status, zero counts and no operations.
 */
package com.dortarel.edumanage.ui.screens.sync

import com.dortarel.edumanage.data.sync.SyncState
import com.dortarel.edumanage.db.Sync_queue

data class SyncCenterUiState(
    val context: String = "signed-out",
    val sync: SyncState? = null,
    val busy: Boolean = false,
    val loading: Boolean = true,
    val pending: Long = 0,
    val unassigned: Long = 0,
    val operations: List<Sync_queue> = emptyList(),
)
