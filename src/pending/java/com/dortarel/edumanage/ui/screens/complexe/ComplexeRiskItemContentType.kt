/*
 * Turns a per-risk-item content-type function into a lookup by list position.
 */
package com.dortarel.edumanage.ui.screens.complexe

import com.dortarel.edumanage.data.network.ComplexeClasseRisqueDto

private class ComplexeRiskItemContentType(
    private val contentType: (ComplexeClasseRisqueDto) -> Any?,
    private val items: List<ComplexeClasseRisqueDto>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        // An index outside the list throws from this list access.
        val item = items[index]
        return contentType(item)
    }
}
