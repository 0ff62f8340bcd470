/*
 * The timetable as a day timeline: one tab per day (today's tab first selected), then the lessons
 * of the chosen day ordered by start minute, the one under way today marked. Loading, an error
 * with a retry, and a message when there is no lesson at all come before the timeline.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.ui.native_.NativeLesson
import com.dortarel.edumanage.ui.native_.NativeLessonCard
import com.dortarel.edumanage.ui.native_.NativeLoading
import com.dortarel.edumanage.ui.native_.NativeNotice
import com.dortarel.edumanage.ui.native_.NativePage
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.native_.NativeSegments
import kotlinx.datetime.toLocalDateTime

@Composable
fun ScheduleTimelineScreen(
    title: String,
    subtitle: String,
    days: List<String>,
    lessons: List<TimelineLesson>,
    isLoading: Boolean,
    error: String?,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onLessonClick: (TimelineLesson) -> Unit = {},
    emptyMessage: String = "Aucun cours programmé pour le moment.",
) {
    val today = remember { todayLabel() }
    val now = remember {
        val t = kotlinx.datetime.Clock.System.now().toLocalDateTime(kotlinx.datetime.TimeZone.currentSystemDefault())
        t.hour * 60 + t.minute
    }
    var selected by remember(days) { mutableStateOf(days.indexOf(today).coerceAtLeast(0)) }
    NativePage(title = title, onBack = onBack, subtitle = subtitle.ifBlank { null }) {
        NativeSegments(days.map { it.take(3) }, selected) { selected = it }
        error?.let { NativeNotice(it, isError = true, onRetry = onRefresh) }
        when {
            isLoading -> NativeLoading()
            lessons.isEmpty() -> NativeNotice(emptyMessage)
            else -> AnimatedContent(targetState = selected, label = "day") { index ->
                // An out-of-range index falls back to the first day.
                val chosen = if (index in days.indices) days[index] else days.first()
                // sortedBy is stable, so lessons with the same startMin keep their listed order.
                val items = lessons.filter { it.day == chosen }.sortedBy { l -> l.startMin }
                DayTimeline(items, chosen == today, now, onLessonClick)
            }
        }
    }
}

/** Lessons of one day; on today, the lesson whose span holds [now] is marked in green. */
@Composable
private fun DayTimeline(items: List<TimelineLesson>, isToday: Boolean, now: Int, onLesson: (TimelineLesson) -> Unit) {
    androidx.compose.foundation.layout.Column {
        if (items.isEmpty()) Text("Aucun cours ce jour.", color = NativePalette.muted, fontSize = 13.sp)
        items.forEach { lesson ->
            val current = isToday && lesson.timed && now in lesson.startMin until lesson.endMin
            NativeLessonCard(
                NativeLesson(
                    title = lesson.title,
                    time = listOf(lesson.start, lesson.end).filter { it.isNotBlank() }.joinToString(" – ")
                        .ifBlank { "Créneau ${lesson.number}" } + if (current) " · En cours" else "",
                    detail = listOf(lesson.place, lesson.group, lesson.teacher).filter { it.isNotBlank() }.joinToString(" · "),
                    color = if (current) NativePalette.green else NativePalette.blue,
                    onClick = { onLesson(lesson) },
                ),
            )
        }
    }
}
