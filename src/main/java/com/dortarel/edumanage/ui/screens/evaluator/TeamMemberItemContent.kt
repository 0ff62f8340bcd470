/*
 * Draws one pending member as a rounded card with name, username and request time, and two buttons
 * to approve or reject. Both buttons launch a coroutine on the shared scope that calls the client
 * with the member's username, stores the returned string in the shared feedback state, then
 * increments the shared reload counter. The lazy list calls invoke once per index, so items must
 * match the list's item count.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.network.EvaluatorClient
import com.dortarel.edumanage.data.network.EvaluatorMember
import com.dortarel.edumanage.ui.native_.NativeButton
import com.dortarel.edumanage.ui.native_.NativePalette
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Row content of a pending team member, with approve and reject actions. */
class TeamMemberItemContent(
    private val items: List<EvaluatorMember>,
    private val coroutineScope: CoroutineScope,
    private val client: EvaluatorClient,
    private val feedback: MutableState<Pair<String, Boolean>?>,
    private val reload: MutableState<Int>
) {
    /**
     * Reads the member by index, so index must lie in 0 until items.size or the lookup throws.
     */
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        val member = items[index]

        // When connectedAt is null the second line ends with just "demande " and no time.
        Column(
            modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(NativePalette.soft(NativePalette.orange))
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
            content = {
                Text(
                    member.name,
                    color = NativePalette.text,
                    fontWeight = FontWeight.Bold,
                    fontSize = 15.sp
                )
                Text(
                    "@${member.username} \u00b7 demande ${member.connectedAt ?: ""}",
                    color = NativePalette.muted,
                    fontSize = 12.sp
                )
                Row(
                    modifier = Modifier,
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    content = {
                        val onApprove = remember(coroutineScope, client, member) {
                            {
                                // remember keeps the same handler across recompositions until the
                                // scope, client or member changes; the client call runs in the
                                // launched coroutine, so the click returns at once and feedback is
                                // set only when the call completes.
                                coroutineScope.launch {
                                    feedback.value = client.approveMember(member.username) to false
                                    // Bumped after feedback is written; being a counter, it
                                    // changes on every click, e.g. 3 to 4, even when two results
                                    // are equal, so anything reading it always sees a new value.
                                    reload.value += 1
                                }
                                // launch returns a Job, so Unit is returned explicitly to make the
                                // handler a () -> Unit click callback.
                                Unit
                            }
                        }
                        NativeButton(
                            "Autoriser",
                            onClick = onApprove,
                            modifier = Modifier.weight(1f),
                            icon = Icons.Rounded.Check
                        )
                        val onReject = remember(coroutineScope, client, member) {
                            {
                                coroutineScope.launch {
                                    // Same flow as approval: the returned string replaces any
                                    // earlier feedback, then reload is bumped.
                                    feedback.value = client.rejectMember(member.username) to false
                                    reload.value += 1
                                }
                                Unit
                            }
                        }
                        TextButton(
                            onClick = onReject,
                            modifier = Modifier.weight(1f),
                            content = {
                                Text("Refuser")
                            }
                        )
                    }
                )
            }
        )
    }
}
