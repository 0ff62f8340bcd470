/*
 * Shows the lessons of one weekday inside animated content. The index picks a day from weekDays.
 * The lessons for that day are sorted by start minute and go to DayTimeline, together with a flag
 * saying whether that day is today.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class DayTimelineContent(
    private val weekDays: List<String>,
    private val lessons: List<TimelineLesson>,
    private val today: String,
    private val now: Int,
    private val onLesson: (TimelineLesson) -> Unit,
) : Function4<AnimatedContentScope, Int, Composer, Int, Unit> {
    override fun invoke(p1: AnimatedContentScope, p2: Int, p3: Composer, p4: Int) {

        if (isTraceInProgress()) {
            traceEventStart(
                1341414361,
                p4,
                -1,
                "com.dortarel.edumanage.ui.screens.ScheduleTimelineScreen.<anonymous>.<anonymous> (ScheduleTimeline.kt:191)"
            )
        }
        // An out-of-range index falls back to the first day, so index 7 with five days gives
        // weekDays[0]; an empty weekDays throws NoSuchElementException.
        var chosen =
            if (p2 in weekDays.indices) weekDays[p2] else weekDays.first()
        // sortedBy is stable, so lessons with the same startMin keep their listed order.
        val items = lessons.filter { it.day == chosen }.sortedBy { l -> l.startMin }
        DayTimeline(items, chosen == today, now, onLesson, p3!!, 0)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
