/*
 * Serializable tallies of open, submitted and closed reviews; any absent field decodes as zero.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class EvaluatorReviewCounts(
    val open: Int = 0,
    val submitted: Int = 0,
    val closed: Int = 0
)
