/*
 * Renders the evaluator's review tasks as a scrolling list of cards, or a centered empty-state
 * message when there are none. Each card shows the room, a colored badge derived from the review
 * state, an optional details line and the instruction text. The profile's supervisor flag controls
 * two things: whether the assignee appears in the details line and whether the completion button
 * is offered. The button passes the caller's scope, client, review and reloadState to
 * completeReview.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Done
import androidx.compose.material.icons.rounded.TaskAlt
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.network.EvaluatorClient
import com.dortarel.edumanage.data.network.EvaluatorProfile
import com.dortarel.edumanage.data.network.EvaluatorReview
import com.dortarel.edumanage.ui.native_.NativeButton
import com.dortarel.edumanage.ui.native_.NativePalette

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ReviewsScreen(
    reviews: List<EvaluatorReview>,
    profile: EvaluatorProfile,
    client: EvaluatorClient,
    scope: CoroutineScope,
    reloadState: MutableState<Int>,
) {
    // With no reviews the list is never built, and the early return leaves only the empty-state
    // message on screen.
    if (reviews.isEmpty()) {
        CenterMessage(
            Icons.Rounded.TaskAlt,
            "Aucune vérification",
            "Les consignes de la direction apparaîtront ici dès leur création.",
        )
        return
    }
    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The state string picks the badge text and color: "open" is orange, "submitted" is blue,
        // and any other value, including an unknown one, falls through to the green validated
        // badge.
        itemsIndexed(reviews) { _, review ->
            val (label, tint) = when (review.state) {
                "open" -> "À faire" to NativePalette.orange
                "submitted" -> "Terminée, à valider" to NativePalette.blue
                else -> "Validée" to NativePalette.green
            }
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(NativePalette.surface)
                    .border(1.dp, NativePalette.line, RoundedCornerShape(18.dp))
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Giving the room name weight 1 lets it take the row's remaining width, which
                // pushes the pill-shaped badge to the trailing edge.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        review.room,
                        Modifier.weight(1f),
                        color = NativePalette.text,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        label,
                        Modifier
                            .clip(RoundedCornerShape(50))
                            .background(NativePalette.soft(tint))
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                        color = NativePalette.ink(tint),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // Student, course and, for supervisors only, the assignee are joined with " · ".
                // Nulls and blank strings are dropped, and if nothing remains the line is left
                // out. For example, a non-supervisor viewing student "Ana" with a blank course
                // sees just "Ana".
                listOfNotNull(
                    review.student,
                    review.course,
                    review.assignee.takeIf { profile.supervisor },
                ).filter { it.isNotBlank() }.takeIf { it.isNotEmpty() }?.let {
                    Text(it.joinToString(" · "), color = NativePalette.muted, fontSize = 12.sp)
                }
                Text(review.instruction, color = NativePalette.text, fontSize = 13.sp, lineHeight = 19.sp)
                // Only non-supervisors get the button, and only while the review is still "open",
                // so submitted or validated reviews show none.
                if (!profile.supervisor && review.state == "open") {
                    NativeButton(
                        "Signaler la vérification terminée",
                        { completeReview(scope, client, review, reloadState) },
                        leadingIcon = Icons.Rounded.Done,
                    )
                }
            }
        }
    }
}
