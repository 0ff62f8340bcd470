/*
 * Wraps the hero content in FadeInUp with delayMillis 0, for use as an item inside a lazy list's
 * item scope.
 */
package com.dortarel.edumanage.ui.screens.complexe

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dortarel.edumanage.data.network.ComplexeDashboardResponse
import com.dortarel.edumanage.ui.components.FadeInUp

@Composable
internal fun LazyItemScope.ComplexeHeroItem(d: ComplexeDashboardResponse) {
    FadeInUp(delayMillis = 0) {
        ComplexeHeroContent(d)
    }
}
