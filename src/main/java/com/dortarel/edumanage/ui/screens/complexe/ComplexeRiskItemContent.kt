package com.dortarel.edumanage.ui.screens.complexe

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.dortarel.edumanage.data.network.ComplexeClasseRisqueDto
import com.dortarel.edumanage.ui.components.EduCard

@Composable
internal fun LazyItemScope.ComplexeRiskItemContent(item: ComplexeClasseRisqueDto) {
        // Each risk row sits in a card with 14 dp padding; ComplexeRiskBarContent draws its
        // contents.
        EduCard(contentPadding = PaddingValues(14.dp)) {
            ComplexeRiskBarContent(item)
        }
}
