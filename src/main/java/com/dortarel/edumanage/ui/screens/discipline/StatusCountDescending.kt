package com.dortarel.edumanage.ui.screens.discipline

import com.dortarel.edumanage.data.network.DisciplineStatusCountDto

import kotlin.comparisons.compareValues

// Orders status counts from highest to lowest count
private class StatusCountDescending : Comparator<DisciplineStatusCountDto> {
    /**
     * Arguments are swapped so the larger nb sorts first; equal counts compare as zero.
     */
    override fun compare(a: DisciplineStatusCountDto, b: DisciplineStatusCountDto) =
        compareValues(b.nb, a.nb)
}
