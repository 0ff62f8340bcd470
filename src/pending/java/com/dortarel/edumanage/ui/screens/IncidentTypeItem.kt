/*
 * Renders one rose-coloured chip per incident type; it is selected when the shared type state
 * equals IncidentTypes[index], and clicking stores that type.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.ui.components.EduChip
import com.dortarel.edumanage.ui.theme.EduColors

@Composable
internal fun LazyItemScope.IncidentTypeItem(index: Int, typeState: MutableState<String>) {
    val selected = ((typeState).value) == IncidentTypes[index]
    EduChip((IncidentTypes[index]), selected, { (typeState).value = IncidentTypes[index] }, EduColors.rose)
}
