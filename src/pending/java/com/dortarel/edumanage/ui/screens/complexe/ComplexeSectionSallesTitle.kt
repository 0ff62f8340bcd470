package com.dortarel.edumanage.ui.screens.complexe

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import com.dortarel.edumanage.data.network.ComplexeSectionDetailResponse
import com.dortarel.edumanage.ui.components.EduSectionTitle

/**
 * Header for the salles list. The trailing count is the list's size, so an empty list shows 0.
 */
internal class ComplexeSectionSallesTitle(
    private val response: ComplexeSectionDetailResponse,
) : Function3<LazyItemScope, Composer?, Int, Unit> {
    override fun invoke(
        p1: LazyItemScope,
        p2: Composer?,
        p3: Int,
    ) {
        EduSectionTitle(
            title = "Salles",
            trailing = response.salles.size.toString(),
        )
    }
}
