/*
 * Returns null as the content type for each course row, yet the lookup still fails for any index
 * beyond the list.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import com.dortarel.edumanage.data.network.EvaCourseProgress

private class OversightCourseContentType(
    private val items: List<EvaCourseProgress>
) : (Int) -> Any? {
    // The item is still read, but no content type is assigned.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
