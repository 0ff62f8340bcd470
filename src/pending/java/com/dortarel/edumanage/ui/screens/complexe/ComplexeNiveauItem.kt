package com.dortarel.edumanage.ui.screens.complexe

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.unit.dp
import com.dortarel.edumanage.data.network.ComplexeNiveauDto
import com.dortarel.edumanage.data.network.ComplexeSectionDetailResponse
import com.dortarel.edumanage.ui.components.EduCard

class ComplexeNiveauItem(
    private val items: List<ComplexeNiveauDto>,
    private val response: ComplexeSectionDetailResponse,
) : Function4<LazyItemScope, Int, Composer?, Int, Unit> {
    override fun invoke(
        p1: LazyItemScope,
        index: Int,
        p2: Composer?,
        p3: Int,
    ) {
        // index must lie within items, or the lookup throws. Each niveau card also gets the whole
        // response, not just its own entry.
        val n = items[index]
        EduCard(
            padding = PaddingValues(14.dp),
            content = ComplexeNiveauContent(n, response),
        )
    }
}
