/*
 * Renders the "Alertes" section heading as a lazy list item.
 */
package com.dortarel.edumanage.ui.screens.complexe

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.dortarel.edumanage.ui.components.EduSectionTitle

/**
 * The LazyItemScope receiver lets this value serve directly as the content of a lazy list item.
 */
internal val AlertesSectionTitleItem: @Composable LazyItemScope.() -> Unit = {
    EduSectionTitle("Alertes")
}
