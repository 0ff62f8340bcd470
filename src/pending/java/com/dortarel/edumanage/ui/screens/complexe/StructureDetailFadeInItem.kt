package com.dortarel.edumanage.ui.screens.complexe

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dortarel.edumanage.data.network.ComplexeStructureDetailResponse
import com.dortarel.edumanage.ui.components.FadeInUp

/**
 * Lazy list item that shows the structure header content inside a FadeInUp animation.
 */
private class StructureDetailFadeInItem(
    private val response: ComplexeStructureDetailResponse
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        FadeInUp(0) {
            StructureDetailFadeInContent(response)
        }
    }
}
