/*
 * Summarises a set of entries and derives the invalid list, missing count, correction count and
 * readiness from its totals and issues.
 */
package com.dortarel.edumanage.ui.screens.evaluator

data class AssistantReport(
    val total: Int,
    val entered: Int,
    val max: Double,
    val average: Double?,
    val success: Int,
    val highest: Double?,
    val lowest: Double?,
    val issues: List<AssistantIssue>,
) {
    /**
     * This is recomputed on every access, so each read of ready filters the issues again.
     */
    val invalid: List<AssistantIssue>
        get() = issues.filter { it.kind == IssueKind.Invalid }

    /**
     * For example, a total of 30 with 27 entered gives 3 missing.
     */
    val missing: Int
        get() = total - entered

    val corrections: Int
        get() = issues.count { it.kind == IssueKind.Correction }

    /** Ready as long as no issue is invalid. */
    val ready: Boolean
        get() = invalid.isEmpty()
}
