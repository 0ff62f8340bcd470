/*
 * Wraps the pupil key function so it takes only an index, looking up the pupil at that position
 * first.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import com.dortarel.edumanage.data.network.EvaPupil

private class OversightPupilKey(
    private val key: (Int, EvaPupil) -> Any,
    private val items: List<EvaPupil>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
