/*
 * Click handler that hands teamDecide an approve decision with the member's session and name, plus
 * the scope, client, feedback and reload state.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.network.EvaluatorClient
import com.dortarel.edumanage.data.network.EvaluatorMember
import kotlinx.coroutines.CoroutineScope

/** Sends an "approve" decision for the member's session. */
internal class ApproveMember(
    private val member: EvaluatorMember,
    private val coroutineScope: CoroutineScope,
    private val client: EvaluatorClient,
    private val feedback: MutableState<Pair<String, Boolean>?>,
    private val reload: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        // The session must be non-null; a member without one makes this throw.
        val session = member.session!!
        teamDecide(coroutineScope, client, feedback, reload, "approve", session, member.name)
    }
}
