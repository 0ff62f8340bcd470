/*
 * Wraps the disconnect decision for one member as a no-argument function that a button can call.
 * Each call hands teamDecide the "disconnect" decision, the optional session and the member's
 * name, together with the shared feedback and reload states.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import androidx.compose.runtime.MutableState

import com.dortarel.edumanage.data.network.EvaluatorClient
import com.dortarel.edumanage.data.network.EvaluatorMember

import kotlinx.coroutines.CoroutineScope

internal class SessionAction(
    private val session: Int?,
    private val member: EvaluatorMember,
    private val scope: CoroutineScope,
    private val client: EvaluatorClient,
    private val feedback: MutableState<Pair<String, Boolean>?>,
    private val reload: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        teamDecide(scope, client, feedback, reload, "disconnect", session, member.name)
    }
}
