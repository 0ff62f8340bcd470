/*
 * Serializable evaluator team snapshot whose fields all have empty defaults, so JSON lacking any
 * key still decodes.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class EvaluatorTeam(
    val members: List<EvaluatorMember> = emptyList(),
    val days: List<EvaluatorDay> = emptyList(),
    val reviews: EvaluatorReviewCounts = EvaluatorReviewCounts(),
    val rooms: List<EvaluatorRoomProgress> = emptyList(),
)
