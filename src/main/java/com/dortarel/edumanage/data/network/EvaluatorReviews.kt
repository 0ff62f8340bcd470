/*
 * Serializable wrapper around a list of reviews; an absent field decodes as an empty list.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class EvaluatorReviews(
    val reviews: List<EvaluatorReview> = emptyList()
)
