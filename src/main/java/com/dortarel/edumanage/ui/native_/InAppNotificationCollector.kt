/*
 * Feeds incoming notifications into a display queue and drops any whose id is already queued or on
 * screen.
 */
package com.dortarel.edumanage.ui.native_

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.dortarel.edumanage.data.network.NotificationDto
import kotlinx.coroutines.flow.FlowCollector

private class InAppNotificationCollector(
    private val queue: SnapshotStateList<NotificationDto>,
    private val current: MutableState<NotificationDto?>,
) : FlowCollector<NotificationDto> {
    override suspend fun emit(value: NotificationDto) {
        // Only ids are compared, so a notification with the same id but a changed payload is also
        // dropped.
        if (queue.any { it.id == value.id }) return
        val shownNow = current.value
        if (shownNow != null && shownNow.id == value.id) return
        queue.add(value)
    }

}
