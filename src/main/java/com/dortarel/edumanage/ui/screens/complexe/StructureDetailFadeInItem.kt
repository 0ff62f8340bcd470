/*
 * Wraps the structure's health hero in the FadeInUp helper so it can be placed as one item of a
 * lazy list.
 */
package com.dortarel.edumanage.ui.screens.complexe

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dortarel.edumanage.data.network.ComplexeStructureDetailResponse
import com.dortarel.edumanage.ui.components.FadeInUp

@Composable
internal fun LazyItemScope.StructureDetailFadeInItem(response: ComplexeStructureDetailResponse) {
        FadeInUp(0) {
            StructureHealthHero(response)
        }
}
