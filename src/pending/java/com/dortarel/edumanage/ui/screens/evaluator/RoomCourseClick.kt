/*
 * Binds a single course to a course callback so it can serve as a no-argument click action.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import com.dortarel.edumanage.data.network.EvaluatorCourse

/**
 * Click handler that opens [course] through [onCourse].
 */
internal class RoomCourseClick(
    private val onCourse: (EvaluatorCourse) -> Unit,
    private val course: EvaluatorCourse,
) : (() -> Unit) {
    override fun invoke() = onCourse(course)
}
