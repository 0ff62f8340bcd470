/*
 * Adapts the course key function to take only an index by fetching items[index] and passing both
 * values on.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import com.dortarel.edumanage.data.network.EvaCourseProgress

private class OversightCourseKey(
    private val key: (Int, EvaCourseProgress) -> Any,
    private val items: List<EvaCourseProgress>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
