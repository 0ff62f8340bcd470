/*
 * Holds an evaluator's decoded profile; defaults let absent fields decode as a pending, empty
 * profile, and two flags derive from state and account level.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class EvaluatorProfile(
    /** "pending" or "approved". */
    val state: String = "pending",
    val account: EvaluatorAccount = EvaluatorAccount(),
    val mission: EvaluatorMission = EvaluatorMission(),
    val counts: EvaluatorCounts = EvaluatorCounts(),
) {
    /**
     * Case-sensitive exact match, so any other or unknown state counts as not approved.
     */
    val approved: Boolean get() = state == "approved"

    val supervisor: Boolean get() = account.level == "supervisor"
}
