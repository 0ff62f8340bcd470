/*
 * Every pupil row gets a null content type, but an invalid index still throws during the lookup.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import com.dortarel.edumanage.data.network.EvaPupil

private class OversightPupilContentType(
    private val items: List<EvaPupil>
) : (Int) -> Any? {
    // The item is still read, but no content type is assigned.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
