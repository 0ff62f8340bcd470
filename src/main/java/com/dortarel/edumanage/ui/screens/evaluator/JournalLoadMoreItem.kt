/*
 * Draws a full-width button that loads the next older page of journal events and appends it to the
 * shared list. next holds the cursor returned by the last page. When it is null the click does
 * nothing, which ends paging. Each request uses the alertsOnly filter as it stands at click time.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.EvaEvent
import com.dortarel.edumanage.data.network.evaJournal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.JournalLoadMoreItem(
    scope: CoroutineScope,
    api: EduApiClient,
    next: androidx.compose.runtime.MutableState<Int?>,
    alertsOnly: androidx.compose.runtime.MutableState<Boolean>,
    events: SnapshotStateList<EvaEvent>
) {
    TextButton(
        onClick = {
            val before = next.value ?: return@TextButton
            scope.launch {
                // On failure neither list nor cursor changes, so the next click retries the same
                // cursor.
                api.evaJournal(before, alertsOnly.value).onSuccess {
                    // Append only events that are not already listed
                    events += it.events.filter { event -> events.none { item -> item.id == event.id } }
                    next.value = it.nextBefore
                }
            }
        },
        modifier = Modifier.fillMaxWidth()
    ) {
        Text("Charger plus")
    }
}
