/*
 * Renders a day-by-day schedule page: a row of selectable day tabs above the lessons for the
 * chosen day. The caller owns the selected index and receives taps through onDay; this function
 * only reflects that state. Below the tabs, an optional error notice comes first, then a loading
 * indicator, the lesson cards or an empty-day message, and finally the caller's extra content.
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

/**
 * days and dates are matched by position, so dates may be shorter than days; selectedDay is an
 * index into days.
 */
@Composable
internal fun NativeSchedule(
    lessons: List<NativeLesson>,
    loading: Boolean,
    error: String?,
    days: List<String>,
    selectedDay: Int,
    onDay: (Int) -> Unit,
    dates: List<String>,
    extra: @Composable ColumnScope.() -> Unit,
    onBack: (() -> Unit)? = null,
) {
    NativePage(onBack = onBack) {
        Row(
            Modifier.fillMaxWidth().selectableGroup(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each day becomes an equal-width tab; if selectedDay matches no index (for example
            // -1), no tab is highlighted.
            days.forEachIndexed { i, day ->
                val selected = i == selectedDay
                // The same shape is passed to clip and border so the fill and the outline share
                // the rounded corners.
                val shape = RoundedCornerShape(12.dp)
                Column(
                    Modifier
                        .weight(1f)
                        .clip(shape)
                        .background(if (selected) NativePalette.blue else NativePalette.surface)
                        .border(1.dp, if (selected) NativePalette.blue else NativePalette.line, shape)
                        .selectable(
                            selected = selected,
                            onClick = { onDay(i) },
                            role = Role.Tab,
                        ).padding(vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        day,
                        color = if (selected) Color.White.copy(alpha = 0.9f) else NativePalette.muted,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                    )
                    // The date line appears only when dates has a non-blank entry at this index;
                    // with three dates and five days, the last two tabs show only the day name.
                    dates.getOrNull(i)?.takeIf { it.isNotBlank() }?.let { calendarDate ->
                        Text(
                            calendarDate,
                            color = if (selected) Color.White else NativePalette.text,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }

        // The error is shown whatever the loading state, so it can sit above the lesson cards.
        if (error != null) {
            NativeNotice(error, true)
        }
        when {
            // Loading wins: cards already in lessons stay hidden until loading is false.
            loading -> NativeLoading()
            lessons.isNotEmpty() -> lessons.forEach { lesson ->
                NativeLessonCard(lesson)
            }
            else -> NativeNotice("Aucun cours publié pour cette journée.")
        }
        // Extra content is appended after every branch, including loading and empty.
        extra()
    }
}
