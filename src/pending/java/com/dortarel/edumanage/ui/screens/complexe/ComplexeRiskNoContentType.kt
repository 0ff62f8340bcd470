/*
 * Content-type function that returns null for every risk item, so no item gets its own type.
 */
package com.dortarel.edumanage.ui.screens.complexe

import com.dortarel.edumanage.data.network.ComplexeClasseRisqueDto

private object ComplexeRiskNoContentType : (ComplexeClasseRisqueDto) -> Nothing? {
    override operator fun invoke(item: ComplexeClasseRisqueDto): Nothing? = null
}
