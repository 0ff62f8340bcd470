package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

// === Módulo Evaluator ========================================================

@Serializable
data class EvaluatorEvent(
    val action: String = "",
    val label: String = "",
    val detail: String = "",
    val at: String = "",
)
