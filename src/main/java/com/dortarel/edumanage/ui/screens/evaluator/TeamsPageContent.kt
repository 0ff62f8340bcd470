/*
 * Renders a list of evaluation teams as status cards, or an empty-state message when there are
 * none, and shows a creation dialog on top. The class is a composable function value that takes
 * EvaTeams. Its only state is the two MutableState holders it shares with the caller. A tapped
 * revoke or cancel button stores its team in confirmRevoke, and creating decides whether
 * CreateTeamDialog appears. Submitted dialog fields go to runner.run under "create_team".
 */
package com.dortarel.edumanage.ui.screens.evaluator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.graphics.toColorInt

import com.dortarel.edumanage.data.network.EvaTeam
import com.dortarel.edumanage.data.network.EvaTeams
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.native_.NativeTypography
import com.dortarel.edumanage.ui.components.EmptyState

/**
 * All three constructor values come from outside, so the caller reads confirmRevoke and sets
 * creating to true, while this class only writes them.
 */
internal class TeamsPageContent(private val runner: Runner, private val confirmRevoke: MutableState<EvaTeam?>, private val creating: MutableState<Boolean>) : @Composable (EvaTeams) -> Unit {
    @Composable override fun invoke(data: EvaTeams) {
        val teams = data.teams
        if (teams.isEmpty()) {
            EmptyState(Icons.Rounded.Groups, "Aucune commission", "Cr\u00e9ez une mission avec ses dates, son ann\u00e9e et sa p\u00e9riode, puis ajoutez ses \u00e9valuateurs.")
        } else {
            // The bottom padding is 96dp against 16dp on the other sides, so the last card can
            // scroll further up than the side margins alone would allow.
            LazyColumn(contentPadding = PaddingValues(16.dp, 16.dp, 16.dp, 96.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Items are keyed by team id, and LazyColumn rejects duplicate keys, so ids must
                // be unique within data.teams.
                itemsIndexed(teams, key = { _, t -> t.id }) { i, team ->
                    // Status label and color for the team's state
                    val (state, color) = when (team.state) {
                        "active" -> "En mission" to NativePalette.green
                        "scheduled" -> "Programmée" to NativePalette.blue
                        "ended" -> "Terminée" to NativePalette.muted
                        else -> "Révoquée" to NativePalette.pink
                    }
                    // The list index i is passed on to AdminCard.
                    AdminCard(i, null, null) {
                        // The card is muted for every state except "active" and "scheduled". An
                        // unrecognised state such as "paused" falls to the else branch above, so
                        // it is labelled "Révoquée" and also shown muted.
                        PresenceColumn(listOf(state to color), muted = team.state != "active" && team.state != "scheduled") {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                                Text(team.name, color = NativePalette.ink, style = NativeTypography.titleSmall, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, true))
                                // The badge joins year and period with a slash, so year 3 with
                                // period 1 reads "3/1".
                                Badge("${team.year}/${team.period}", Color("#2F5D9F".toColorInt()), Color("#E2EDFF".toColorInt()))
                            }
                            Text("${team.members} membres", color = NativePalette.muted, style = NativeTypography.labelSmall)
                            Text("${team.startsAt} → ${team.endsAt}", color = NativePalette.muted, style = NativeTypography.labelSmall)
                            // No action row is drawn for revoked or ended teams. Every other
                            // state, including unknown ones, gets the revoke button.
                            if (team.state != "revoked" && team.state != "ended") {
                                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                                    // Scheduled teams get an extra "annuler" link on the left. It
                                    // sets confirmRevoke to the same team as the revoke button
                                    // does. For other states, a weighted Spacer pushes the revoke
                                    // button to the right edge.
                                    if (team.state == "scheduled") Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                        Text("Activation auto —", color = NativePalette.muted, style = NativeTypography.labelMedium)
                                        TextButton(onClick = { confirmRevoke.value = team }, contentPadding = PaddingValues(0.dp), modifier = Modifier.height(30.dp)) { Text("annuler", color = NativePalette.pink, style = NativeTypography.labelMedium) }
                                    } else Spacer(Modifier.weight(1f, true))
                                    TextButton(onClick = { confirmRevoke.value = team }, contentPadding = PaddingValues(0.dp), modifier = Modifier.height(30.dp)) { Text("⊘ Révoquer", color = NativePalette.pink, style = NativeTypography.labelMedium, fontWeight = FontWeight.Bold) }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The dialog is drawn after the list or empty state, so it can open even when there are no
        // teams. creating is set back to false only inside the callback given to runner.run, not
        // right after the call.
        if (creating.value) CreateTeamDialog(data, busy = runner.busy, onDismiss = { creating.value = false }, onCreate = { fields ->
            runner.run("create_team", fields) {
                creating.value = false
            }
        })
    }
}
