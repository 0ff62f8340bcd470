package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

// ---------------------------------------------------------------------------
// Evaluator response types
// ---------------------------------------------------------------------------

@Serializable
data class EvaluatorStudent(
    val id: Int = 0,
    val matricule: String = "",
    val name: String = "",
    val note: Double? = null,
)
