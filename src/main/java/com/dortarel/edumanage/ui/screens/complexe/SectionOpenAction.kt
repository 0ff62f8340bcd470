/*
 * Wraps a section and a callback as a no-argument function that passes that section's id to the
 * callback when invoked.
 */
package com.dortarel.edumanage.ui.screens.complexe

import com.dortarel.edumanage.data.network.ComplexeSectionSummaryDto

internal class SectionOpenAction(
    private val section: ComplexeSectionSummaryDto,
    private val onOpenSection: (Int) -> Unit
) : () -> Unit {
    override fun invoke() {
        onOpenSection(section.id)
    }
}
