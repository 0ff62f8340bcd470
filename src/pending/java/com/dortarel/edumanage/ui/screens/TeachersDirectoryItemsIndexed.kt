/*
 * Renders one teacher of a lazy list by index: a list row with a fallback title and a dotted
 * subtitle built from the filled profile fields, then a card with the full name. Clicking the row
 * writes the matricule into the shared selection state.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dortarel.edumanage.data.repository.TeacherProfile
import com.dortarel.edumanage.ui.components.EduCard
import com.dortarel.edumanage.ui.components.EduListRow
import com.dortarel.edumanage.ui.components.FadeInUp
import com.dortarel.edumanage.ui.theme.EduColors

@Composable
internal fun LazyItemScope.TeachersDirectoryItemsIndexed(
    items: List<TeacherProfile>,
    index: Int,
    selectedStaff: MutableState<String>,
) {
    val teacher = items[index]
    // Staggered entrance, capped after the first ten rows.
    FadeInUp(index.coerceAtMost(10) * 40) {
        Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
            // Falls back from the full name to the matricule, then to a fixed placeholder, each
            // time the previous value is blank.
            val title = teacher.fullName.ifBlank { teacher.matricule.ifBlank { "Enseignant" } }
            // Grade always yields a part, defaulting to "Sans grade"; a blank matricule or phone
            // becomes an empty string that is filtered out before joining.
            val subtitle = listOf(
                teacher.matricule.takeIf { it.isNotBlank() }?.let { "Matricule $it" } ?: "",
                teacher.grade.takeIf { it.isNotBlank() } ?: "Sans grade",
                teacher.telephone.takeIf { it.isNotBlank() }?.let { "T\u00e9l. $it" } ?: "",
            ).filter { it.isNotBlank() }.joinToString(" \u00b7 ")
            // Keyed on the teacher, so the lambda captures the current profile.
            val onClick = remember(teacher) { { selectedStaff.value = teacher.matricule } }
            EduListRow(
                title = title,
                subtitle = subtitle,
                initials = teacher.fullName.take(2),
                photo = teacher.photo,
                accent = EduColors.Indigo,
                onClick = onClick,
            )
            EduCard(Modifier.padding(horizontal = 8.dp), PaddingValues(10.dp)) {
                Text(teacher.fullName)
            }
        }
    }
}
