/*
 * Draws every entry of SUBJECTS as a rounded, clickable label inside a flow row and highlights the
 * one equal to subject.value. The caller shares that state: a tap writes the item into subject,
 * and recomposition then repaints all the labels from the new value.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.ui.native_.NativePalette

internal class SubjectChipContent(private val subject: MutableState<String>) {
    @Composable
    operator fun FlowRowScope.invoke() {
        SUBJECTS.forEach { item ->
            val selected = item == subject.value
            Text(
                text = item,
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(if (selected) NativePalette.blue else NativePalette.field)
                    .clickable(role = Role.Button, onClick = { subject.value = item })
                    .padding(horizontal = 12.dp, vertical = 7.dp),
                color = if (selected) Color.White else NativePalette.text,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
