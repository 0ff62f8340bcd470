/*
 * Turns a per-alert content-type function into a lookup by list position.
 */
package com.dortarel.edumanage.ui.screens.complexe

import com.dortarel.edumanage.data.network.ComplexeAlerteDto

private class ComplexeAlertItemContentType(
    private val contentType: (ComplexeAlerteDto) -> Any?,
    private val items: List<ComplexeAlerteDto>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        // An index outside the list throws from this list access.
        val item = items[index]
        return contentType(item)
    }
}
