/*
 * Draws one row of an evaluator team list: an avatar with the member's initials, the member's name
 * and activity counts, and, for some members, a session button. TeamMemberItem holds the whole
 * list and the shared screen state, and the list calls it with a position for each row. The
 * feedback and reload states are not read here; they are only passed to the SessionAction behind
 * the button, so that action and other parts of the screen can share them.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.network.EvaluatorClient
import com.dortarel.edumanage.data.network.EvaluatorMember
import com.dortarel.edumanage.ui.native_.NativePalette

import kotlinx.coroutines.CoroutineScope

/**
 * One instance serves every row, so items must stay aligned with the indexes the lazy list passes
 * in.
 */
class TeamMemberItem(
    private val items: List<EvaluatorMember>,
    private val scope: CoroutineScope,
    private val client: EvaluatorClient,
    private val feedback: MutableState<Pair<String, Boolean>?>,
    private val reload: MutableState<Int>
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // The index must be within items, or this lookup throws.
        val member = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(NativePalette.surface)
                .border(1.dp, NativePalette.line, RoundedCornerShape(18.dp))
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Only the exact string "approved" counts; any other state, including different
            // casing, shows no dot and no button.
            val approved = member.state == "approved"
            // Supervisors get a soft cyan avatar; every other level, including unknown ones, gets
            // soft blue.
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .clip(CircleShape)
                    .background(
                        NativePalette.soft(
                            if (member.level == "supervisor") {
                                NativePalette.cyan
                            } else {
                                NativePalette.blue
                            }
                        )
                    ),
                contentAlignment = Alignment.Center
            ) {
                // Initials: first letter of up to two words of the name
                val label = member
                    .name
                    .split(' ')
                    .mapNotNull { it.firstOrNull()?.uppercaseChar() }
                    .take(2)
                    .joinToString("")
                // For example, "jean  paul dupont" gives "JP": the empty piece from the double
                // space has no first character, so it is dropped. A blank name gives an empty
                // label.
                Text(label, color = NativePalette.text, fontWeight = FontWeight.Bold)
                // Status dot for approved members
                if (approved) {
                    // The dot sits in the avatar's bottom-right corner, and its surface-coloured
                    // ring keeps it separate from the circle behind it.
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .size(12.dp)
                            .clip(CircleShape)
                            .background(NativePalette.green)
                            .border(2.dp, NativePalette.surface, CircleShape)
                    )
                }
            }
            // The weight makes this column take the width left over, so a long name is cut off
            // with an ellipsis instead of pushing the button out of the row.
            Column(
                modifier = Modifier
                    .weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    member.name,
                    color = NativePalette.text,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // For example, 3 entries and 1 correction for a supervisor gives "3 saisies · 1
                // corrections · superviseur"; the plural is fixed, so a count of 1 still reads
                // "corrections".
                Text(
                    "${member.entries} saisies · ${member.corrections} corrections" +
                        if (member.level == "supervisor") " · superviseur" else "",
                    color = NativePalette.muted,
                    fontSize = 12.sp
                )
            }
            // Copying the property into a local lets the null check below smart-cast it to
            // non-null for SessionAction.
            val session = member.session
            // Supervisors never get the button, even when they are approved and have a session.
            if (approved && session != null && member.level == "evaluator") {
                TextButton(
                    onClick = remember(scope, client, session, member) {
                        SessionAction(
                            session = session,
                            member = member,
                            scope = scope,
                            client = client,
                            feedback = feedback,
                            reload = reload
                        )
                    },
                    content = { Text("Déconnecter") }
                )
            }
        }
    }
}
