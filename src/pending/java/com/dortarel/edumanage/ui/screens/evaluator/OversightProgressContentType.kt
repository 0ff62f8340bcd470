/*
 * Gives a null content type for every row, but an index outside the list still throws because the
 * entry is read first.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import com.dortarel.edumanage.data.network.EvaClassProgress

private class OversightProgressContentType(
    private val items: List<EvaClassProgress>
) : (Int) -> Any? {
    // The item is still read, but no content type is assigned.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
