/*
 * Turns a per-risk-item key function into a lookup by list position.
 */
package com.dortarel.edumanage.ui.screens.complexe

import com.dortarel.edumanage.data.network.ComplexeClasseRisqueDto

private class ComplexeRiskItemKey(
    private val key: (ComplexeClasseRisqueDto) -> Any,
    private val items: List<ComplexeClasseRisqueDto>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any {
        // An index outside the list throws.
        val item = items[index]
        return key(item)
    }
}
