/*
 * Draws each student as a tappable row with an avatar, the name and a class/matricule line, with
 * dividers between rows; tapping a row puts that student into the caller's openStudent state.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.network.TsStudent
import com.dortarel.edumanage.ui.native_.NativeAvatar
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.native_.homeReveal

/**
 * Must run inside a Column because it uses Modifier.weight and adds rows straight into the
 * caller's ColumnScope; an empty list draws nothing.
 */
@Composable
internal fun ColumnScope.StudentList(list: List<TsStudent>, openStudent: MutableState<TsStudent?>) {
    list.forEachIndexed { index, student ->
        val openThisStudent = remember(student) { { openStudent.value = student } }
        Row(
            Modifier
                .homeReveal(index.coerceAtMost(12))
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .clickable(role = Role.Button, onClick = openThisStudent)
                .padding(vertical = 9.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            NativeAvatar(
                student.name,
                student.photo.takeIf { it.isNotBlank() },
                40.dp,
                if (student.sexe.startsWith("F", true)) NativePalette.pink else NativePalette.blue,
            )
            Column(Modifier.weight(1f)) {
                Text(student.name, color = NativePalette.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    listOf(student.classe, student.matricule).filter { it.isNotBlank() }.joinToString(" · "),
                    color = NativePalette.muted,
                    fontSize = 11.sp,
                    maxLines = 1,
                )
            }
            Icon(Icons.Rounded.ChevronRight, null, tint = NativePalette.muted)
        }
        // Dividers go only between rows, so the last row has none below it.
        if (index < list.lastIndex) HorizontalDivider(
            color = NativePalette.line,
        )
    }
}
