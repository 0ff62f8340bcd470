package com.dortarel.edumanage.ui.screens.evaluator

/** A flagged or corrected row. */
data class AssistantIssue(
    val id: Int,
    val name: String,
    val kind: IssueKind,
    val message: String,
)
