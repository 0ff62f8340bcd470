/*
 * Click handler that hands teamDecide a deny decision with the member's session and name, plus the
 * scope, client, feedback and reload state.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.network.EvaluatorClient
import com.dortarel.edumanage.data.network.EvaluatorMember
import kotlinx.coroutines.CoroutineScope

/** Sends a "deny" decision for the member's session. */
internal class DenyMember(
    private val member: EvaluatorMember,
    private val coroutineScope: CoroutineScope,
    private val client: EvaluatorClient,
    private val feedback: MutableState<Pair<String, Boolean>?>,
    private val reload: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        // A member without a session makes this throw, so attach it only where a session exists.
        val session = member.session!!
        teamDecide(coroutineScope, client, feedback, reload, "deny", session, member.name)
    }
}
