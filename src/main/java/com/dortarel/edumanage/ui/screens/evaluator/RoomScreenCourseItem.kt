/*
 * Renders one course of an evaluator room as a tappable progress row, reading the course at a
 * lazy-list index. The instance holds the course list, the evaluator profile and the selection
 * callback, and is invoked once per visible item. The subtitle combines the formatted maximum
 * grade, an exam marker taken from the profile's mission (the same for every course), and the
 * entered/total count.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.MenuBook
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.dortarel.edumanage.data.network.EvaluatorCourse
import com.dortarel.edumanage.data.network.EvaluatorProfile
import com.dortarel.edumanage.ui.native_.NativePalette

// The click handler is remembered per course and callback.

internal class RoomScreenCourseItem(
    private val items: List<EvaluatorCourse>,
    private val profile: EvaluatorProfile,
    private val onCourse: (EvaluatorCourse) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val course = items[index]
        val title = course.name
        // For a course with 3 of 5 entries during an exam mission, this reads "Sur <formatted max>
        // · examen · 3/5".
        val subtitle = "Sur ${formatGrade(course.max)}" +
            (if (profile.mission.exam) " · examen" else "") +
            " · ${course.entered}/${course.total}"
        val done = course.entered
        val total = course.total
        // The row turns green only when every entry is in and the total is positive. So 5/5 is
        // green, while 3/5 and 0/0 stay purple.
        val color =
            if (course.entered >= course.total && course.total > 0) NativePalette.green
            else NativePalette.purple
        val icon = Icons.AutoMirrored.Rounded.MenuBook
        val click = remember(onCourse, course) { { onCourse(course) } }
        ProgressRow(
            title = title,
            subtitle = subtitle,
            done = done,
            total = total,
            color = color,
            icon = icon,
            onClick = click,
        )
    }
}
