/*
 * Logs the client out, then calls onLeave once logout has returned.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import com.dortarel.edumanage.data.network.EvaluatorClient

suspend fun evaluatorSpaceLogout(client: EvaluatorClient, onLeave: () -> Unit) {
    client.logout()
    onLeave()
}
