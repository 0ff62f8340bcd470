/*
 * Kinds of grade-entry problem; the panel maps each to an icon.
 */
package com.dortarel.edumanage.ui.screens.evaluator

enum class IssueKind { Invalid, Missing, Outlier, Correction }
