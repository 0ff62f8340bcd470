/*
 * Draws one grade-sheet row as a card showing the 1-based position, the student's name and
 * matricule, and a decimal field for the grade. Typed text lives in the shared snapshot map keyed
 * by student id, so each edit writes back there and recomposes the row. The entry is checked
 * against 0 and the course maximum and compared with the student's recorded note. Those results
 * choose the card's border color and the field's error state.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.network.EvaluatorSheet
import com.dortarel.edumanage.data.network.EvaluatorStudent
import com.dortarel.edumanage.ui.native_.NativePalette
import kotlin.math.abs

/** One row of the grade sheet: position, student name and matricule, and the grade entry field. */
class SheetItemContent(
    private val items: List<EvaluatorStudent>,
    private val values: SnapshotStateMap<Int, String>,
    private val sheet: EvaluatorSheet
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Items must be EvaluatorStudent; any other item makes this cast throw.
        val student = items[index] as EvaluatorStudent
        // A student with no entry in the map shows an empty field, which is not treated as an
        // error.
        val raw = values[student.id] as String? ?: ""
        val grade = parseGrade(raw)
        // A typed entry that doesn't parse or falls outside 0..max is an error
        val out =
            raw.isNotBlank() && (grade == null || grade < 0.0 || grade > sheet.course.max)
        // The typed grade differs from the one already recorded for the student
        val note = student.note
        // A 1e-9 tolerance keeps float rounding from being flagged. For example, typing 12.5
        // against a recorded 12.0 differs by 0.5, so drift is true. A blank or unparseable entry
        // never drifts.
        val drift = note != null && grade != null && abs(
            grade - note
        ) > 1e-9
        val card = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(NativePalette.surface)
        val borderWidth = 1.dp
        // Out-of-range wins over drift: with max 20, typing 25 gives a pink border even if it also
        // differs from the recorded note. A matching or empty entry keeps the plain line color.
        val line =
            if (out) NativePalette.pink else if (drift) NativePalette.purple.copy(
                alpha = 0.5f
            ) else NativePalette.line
        Row(
            modifier = card.border(
                borderWidth,
                line,
                RoundedCornerShape(16.dp)
            ).padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Shows the 1-based position, so index 0 reads as 1.
            Text(
                text = (index + 1).toString(),
                modifier = Modifier.width(22.dp),
                color = NativePalette.muted,
                fontSize = 12.sp
            )
            // Takes the width left between the fixed 22 dp position and the 86 dp grade field.
            Column(
                Modifier.weight(1f)
            ) {
                Text(
                    text = student.name,
                    color = NativePalette.text,
                    fontWeight = FontWeight.Medium,
                    fontSize = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = student.matricule,
                    color = NativePalette.muted,
                    fontSize = 11.sp
                )
            }
            OutlinedTextField(
                value = raw,
                onValueChange = { values[student.id] = it },
                modifier = Modifier.width(86.dp),
                enabled = sheet.entryOpen,
                suffix = { Text("/${sheet.course.max}") },
                isError = out,
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Decimal
                ),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = NativePalette.field,
                    unfocusedContainerColor = NativePalette.field,
                    focusedBorderColor = NativePalette.blue,
                    focusedTextColor = NativePalette.text,
                    unfocusedTextColor = NativePalette.text,
                    unfocusedBorderColor = Color.Transparent
                )
            )
        }
    }
}
