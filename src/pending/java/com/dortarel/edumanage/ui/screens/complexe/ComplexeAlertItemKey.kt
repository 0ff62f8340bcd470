/*
 * Turns a per-alert key function into a lookup by list position.
 */
package com.dortarel.edumanage.ui.screens.complexe

import com.dortarel.edumanage.data.network.ComplexeAlerteDto

private class ComplexeAlertItemKey(
    private val key: (ComplexeAlerteDto) -> Any,
    private val items: List<ComplexeAlerteDto>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any {
        // An index outside the list throws.
        val item = items[index]
        return key(item)
    }
}
