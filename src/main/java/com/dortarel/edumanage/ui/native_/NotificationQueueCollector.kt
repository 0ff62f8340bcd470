/*
 * Collects incoming notifications into a shared queue. It skips any whose id is already queued or
 * matches the one held in the current state.
 */
package com.dortarel.edumanage.ui.native_

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.dortarel.edumanage.data.network.NotificationDto
import kotlinx.coroutines.flow.FlowCollector

internal class NotificationQueueCollector(
    private val queue: SnapshotStateList<NotificationDto>,
    private val current: MutableState<NotificationDto?>,
) : FlowCollector<NotificationDto> {
    override suspend fun emit(value: NotificationDto) {
        // Compares ids only, so a changed copy with the same id is dropped.
        if (queue.any { it.id == value.id }) return
        if (current.value?.id == value.id) return
        queue.add(value)
    }
}
