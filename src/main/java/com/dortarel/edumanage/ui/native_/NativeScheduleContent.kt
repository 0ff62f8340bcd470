/*
 * Renders a timetable: a row of selectable day tabs, then the lessons of the chosen day, then
 * caller-supplied extra content. The caller owns the selection: tapping a tab only calls onDay,
 * and the highlight moves when a new selectedDay arrives on the next composition. days and dates
 * are matched by position, and lessons are drawn as given, with no filtering by day here.
 */
package com.dortarel.edumanage.ui.native_

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class NativeScheduleContent(
    private val error: String?,
    private val loading: Boolean,
    private val lessons: List<NativeLesson>,
    private val days: List<String>,
    private val selectedDay: Int,
    private val onDay: (Int) -> Unit,
    private val dates: List<String>,
    private val extra: @Composable ColumnScope.() -> Unit,
) {
    @Composable
    fun ColumnScope.Render() {
        // Day selector: one tab per day, with its date underneath when known
        Row(
            modifier = Modifier.fillMaxWidth().selectableGroup(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each tab takes an equal weight(1f) share of the row, so more days make narrower
            // tabs, and the one-line label keeps them from growing taller.
            days.forEachIndexed { index, day ->
                val selected = index == selectedDay
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (selected) NativePalette.blue else NativePalette.surface)
                        .border(
                            1.dp,
                            if (selected) NativePalette.blue else NativePalette.line,
                            RoundedCornerShape(12.dp),
                        )
                        .selectable(selected = selected, role = Role.Tab, onClick = { onDay(index) })
                        .padding(vertical = 10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(
                        day,
                        color = if (selected) Color.White.copy(alpha = 0.9f) else NativePalette.muted,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                    )
                    // dates may be shorter than days or hold blanks, and such tabs show only their
                    // label. For example, three dates for five days leaves the last two tabs
                    // without a date.
                    dates.getOrNull(index)?.takeIf { it.isNotBlank() }?.let { date ->
                        Text(
                            date,
                            color = if (selected) Color.White else NativePalette.text,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
        // The error notice does not replace what follows, so the lessons or the empty-day message
        // still show below it.
        error?.let { NativeNotice(it, isError = true) }
        when {
            // Loading takes precedence, so existing lessons are hidden during a reload. With
            // loading false and no lessons, the empty-day notice shows.
            loading -> NativeLoading()
            lessons.isNotEmpty() -> lessons.forEach { NativeLessonCard(it) }
            else -> NativeNotice("Aucun cours publié pour cette journée.", isError = false)
        }
        // extra is always drawn last, in every state, including loading and error.
        extra()
    }
}
