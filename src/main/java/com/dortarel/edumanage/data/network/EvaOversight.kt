/*
 * Bundles one evaluation oversight snapshot: the selected year and period, class progress,
 * optional detail, assignees, reviews, and choosable years and periods.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that lacks any field.
 */
@Serializable
data class EvaOversight(
    val year: String = "",
    val period: String = "",
    val classes: List<EvaClassProgress> = emptyList(),
    val detail: EvaClassDetail? = null,
    val assignees: List<EvaAssignee> = emptyList(),
    val reviews: List<EvaReview> = emptyList(),
    val years: List<String> = emptyList(),
    val periods: List<EvaPeriod> = emptyList(),
)
