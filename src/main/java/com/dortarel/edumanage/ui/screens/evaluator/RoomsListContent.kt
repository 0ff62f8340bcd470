/*
 * Builds the evaluator's scrollable room list. Rooms are filtered by a caller-owned query state,
 * and the list shows a search box first, then optional notices, then one progress row per matching
 * room. Typing writes into the shared query, and the recomposition that follows reruns the filter.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MeetingRoom
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import com.dortarel.edumanage.data.network.EvaluatorRoom
import com.dortarel.edumanage.data.network.EvaluatorRooms
import com.dortarel.edumanage.ui.native_.NativePalette

internal class RoomsListContent(
    private val onRoom: (EvaluatorRoom) -> Unit,
    private val query: MutableState<String>,
) {
    @Composable
    operator fun invoke(data: EvaluatorRooms) {
        val rooms = data.rooms
        // A blank query keeps every room. Otherwise the match is a case-insensitive substring, so
        // "6a" matches "6A Sciences".
        val filtered = rooms.filter { room ->
            query.value.isBlank() ||
                room.room.contains(query.value, ignoreCase = true)
        }
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                val s = query.value
                // The lambda is created once and writes straight into the shared query state.
                val callback: (String) -> Unit = remember { { query.value = it } }
                SearchBox(
                    value = s,
                    onValueChange = callback,
                    placeholder = "Rechercher une classe",
                )
            }
            // When entry is closed, the notice is shown but the rooms are still listed below it.
            if (!data.entryOpen) item { EntryClosedNotice() }
            // This notice also appears when rooms exist but none match the query.
            if (filtered.isEmpty()) {
                item { EmptyRoomsNotice() }
            }
            // No key is supplied, so rows are identified by their position in the filtered list
            // and shift whenever the filter changes.
            items(
                count = filtered.size,
                contentType = { null },
            ) { index ->
                val room = filtered[index]
                val title = room.room
                val s = "${room.students} élèves · ${room.courses.size} cours"
                val done = room.entered
                val total = room.total
                val click = remember(onRoom, room) { { onRoom(room) } }
                ProgressRow(
                    title = title,
                    subtitle = s,
                    done = done,
                    total = total,
                    color = NativePalette.blue,
                    icon = Icons.Rounded.MeetingRoom,
                    onClick = click,
                )
            }
        }
    }
}
