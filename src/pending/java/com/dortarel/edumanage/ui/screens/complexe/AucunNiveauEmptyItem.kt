/*
 * Shows an empty-state message with a layers icon, as a lazy list item, for a section with no
 * configured level.
 */
package com.dortarel.edumanage.ui.screens.complexe

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Layers
import androidx.compose.runtime.Composable

import com.dortarel.edumanage.ui.components.EduEmptyState

/**
 * Title, explanatory text and icon are passed to EduEmptyState positionally, in that order.
 */
internal val AucunNiveauEmptyItem: @Composable LazyItemScope.() -> Unit = {
    EduEmptyState("Aucun niveau", "Cette section n'a pas encore de niveau configuré.", Icons.Filled.Layers)
}
