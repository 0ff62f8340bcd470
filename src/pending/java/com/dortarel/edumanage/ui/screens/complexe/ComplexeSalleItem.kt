package com.dortarel.edumanage.ui.screens.complexe

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MeetingRoom
import androidx.compose.runtime.Composer
import com.dortarel.edumanage.data.network.ComplexeSalleDto
import com.dortarel.edumanage.ui.components.EduListRow
import com.dortarel.edumanage.ui.theme.EduColors

class ComplexeSalleItem(
    private val items: List<ComplexeSalleDto>,
) : Function4<LazyItemScope, Int, Composer?, Int, Unit> {
    override fun invoke(
        p1: LazyItemScope,
        index: Int,
        p2: Composer?,
        p3: Int,
    ) {
        // index must lie within items; an out-of-range index throws.
        val s = items[index]
        EduListRow(
            title = s.nomSalle,
            caption = s.niveau.takeIf { it.isNotBlank() },
            icon = Icons.Filled.MeetingRoom,
            accent = EduColors.cyan,
            trailing = ComplexeSalleStatusPill(s),
        )
    }
}
