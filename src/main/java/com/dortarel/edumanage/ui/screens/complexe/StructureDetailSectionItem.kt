/*
 * Renders one section card whose click passes that section's id to the caller's open callback.
 */
package com.dortarel.edumanage.ui.screens.complexe

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dortarel.edumanage.data.network.ComplexeSectionSummaryDto

@Composable
internal fun LazyItemScope.StructureDetailSectionItem(section: ComplexeSectionSummaryDto, onOpenSection: (Int) -> Unit) {
        // Keying remember on both the callback and the section rebuilds the action whenever either
        // one changes. Otherwise the card keeps the same onClick instance, and it never holds an
        // old id or callback.
        val openSection = remember(onOpenSection, section) {
            SectionOpenAction(section, onOpenSection)
        }
        SectionCard(
            section = section,
            onClick = openSection
        )
}
