/*
 * Renders a scrolling list of a team's rooms as cards showing the room label, a coloured status
 * badge, any rejection feedback and the submission date. friendlyStatus turns the status string
 * into a label and colour pair, while the literal values rejected and draft decide what else
 * appears. The fill-in button hands the room id to onRoom, leaving navigation to the caller.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dortarel.edumanage.data.network.EvaluatorTeam

@Composable
private fun ProgressTeamRooms(team: EvaluatorTeam, onRoom: (String) -> Unit) {
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The index is ignored and no key is given, so rows are tracked by their position in
        // team.rooms.
        itemsIndexed(team.rooms) { _, room ->
            SectionCard {
                Text(room.sectionRoom.label, fontWeight = FontWeight.SemiBold)
                friendlyStatus(room.status).let { (label, color) ->
                    Text(label, style = MaterialTheme.typography.labelSmall, color = color,
                        modifier = Modifier.background(color.copy(alpha = 0.12f), RoundedCornerShape(6.dp))
                            .padding(horizontal = 8.dp, vertical = 2.dp))
                }
                // Feedback shows only for rejected rooms whose feedback is non-null and not blank;
                // a null feedback fails the == true check.
                if (room.status == "rejected" && (room.feedback?.isNotBlank() == true)) {
                    Text("Feedback: ${room.feedback}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                    Text("Reopened for resubmission", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.SemiBold)
                }
                // Keeps only the first ten characters of submittedAt; a null value shows no line.
                room.submittedAt?.let { Text("Submitted ${it.take(10)}", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline) }
                if (room.status == "rejected" || room.status == "draft") {
                    TextButton(onClick = { onRoom(room.id) }) { Text("Fill in room") }
                }
            }
        }
    }
}
