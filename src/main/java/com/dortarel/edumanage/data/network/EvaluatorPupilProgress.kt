package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/** One pupil's progress as seen by an evaluator. */
@Serializable
data class EvaluatorPupilProgress(
    val id: Int = 0,
    val name: String = "",
    val entered: Int = 0,
    val total: Int = 0,
    val missing: List<String> = emptyList(),
)
