/*
 * Renders an evaluator's team page as a single lazy list: an optional feedback message, onboarding
 * cards for pending evaluator invitations, a card summarizing the team, then one row per member.
 * The caller's coroutine scope, client, feedback state and reload state are passed unchanged to
 * every card and row, so all of them share the same two states.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dortarel.edumanage.data.network.EvaluatorClient
import com.dortarel.edumanage.data.network.EvaluatorTeam
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun TeamScreenContent(
    team: EvaluatorTeam,
    scope: CoroutineScope,
    client: EvaluatorClient,
    feedback: MutableState<Pair<String, Boolean>?>,
    reload: MutableState<Int>,
) {
    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The message item exists only while feedback is non-null; the pair is destructured into
        // the text and its success flag.
        feedback.value?.let { (text, ok) -> item { FeedbackMessage(text, ok) } }
        // Pending evaluator invitations that still have an onboarding session.
        val pending = team.members.filter {
            it.level == "evaluator" && it.state == "pending" && it.session != null
        }
        // The heading and cards are both skipped when nothing qualifies, so no empty section is
        // shown.
        if (pending.isNotEmpty()) {
            item { SectionHeading("Pending — finish onboarding") }
            itemsIndexed(pending) { _, inv ->
                PendingMemberOnboardingCard(
                    invitation = inv,
                    scope = scope,
                    client = client,
                    feedback = feedback,
                    reload = reload,
                )
            }
        }

        item { SectionHeading("Team") }
        item {
            SectionCard {
                Text(
                    team.name,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface
                )
                // Every underscore in status becomes a space, a null category shows as "—", and
                // the mode segment is left out when mode is null; for example status "in_review",
                // category null and mode "online" give "in review · category — · online".
                Text(
                    "${team.status.replace('_', ' ')} · category ${team.category ?: "—"}${team.mode?.let { " · $it" } ?: ""}",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // The spacer sits inside this check so that no gap is added when there is no
                // description.
                if (!team.description.isNullOrBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        team.description,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }

        item { SectionHeading("Members") }
        // The full member list is used unfiltered, so a pending invitation shown above also
        // appears here as a regular row.
        itemsIndexed(team.members) { _, m ->
            MemberRow(
                member = m,
                scope = scope,
                client = client,
                feedback = feedback,
                reload = reload,
            )
        }
    }
}
