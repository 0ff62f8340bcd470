/*
 * Wraps a list of evaluator events; a missing list decodes as empty.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class EvaluatorHistory(
    val events: List<EvaluatorEvent> = emptyList(),
)
