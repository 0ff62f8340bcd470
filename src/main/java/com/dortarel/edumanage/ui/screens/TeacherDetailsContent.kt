/*
 * Renders a teacher's details as rows added to the enclosing Column: an optional contact line,
 * then a Classes row and a Cours row, each a semibold label followed by its joined values.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.repository.TeacherProfile
import com.dortarel.edumanage.ui.theme.EduColors

@Composable
internal fun ColumnScope.TeacherDetailsContent(teacher: TeacherProfile) {
    if (teacher.email.isNotBlank() || teacher.adresse.isNotBlank()) {
        // Contact line built from the non-blank parts only
        Text(
            text = listOf(
                teacher.email.takeIf { it.isNotBlank() }?.let { "Email: $it" } ?: "",
                teacher.adresse.takeIf { it.isNotBlank() }?.let { "Adresse: $it" } ?: ""
            ).filter { it.isNotBlank() }.joinToString(" · "),
            color = EduColors.textMuted,
            fontSize = 11.sp
        )
    }
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Classes", color = EduColors.textSecondary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        // Weight 1 lets the values fill the row width left after the label. An empty list shows
        // "—", and names that run past two lines end in an ellipsis.
        Text(
            teacher.classes.takeIf { it.isNotEmpty() }?.joinToString(", ") ?: "—",
            modifier = Modifier.weight(1.0f),
            color = EduColors.textMuted,
            fontSize = 11.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
    }
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Cours", color = EduColors.textSecondary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        // Same layout as the Classes row, fed by the courses list.
        Text(
            teacher.courses.takeIf { it.isNotEmpty() }?.joinToString(", ") ?: "—",
            modifier = Modifier.weight(1.0f),
            color = EduColors.textMuted,
            fontSize = 11.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
    }
}
