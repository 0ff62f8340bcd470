package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

// ── Evaluator ──
@Serializable data class EvaluatorRoom(
    val room: String = "",
    val students: Int = 0,
    val total: Int = 0,
    val entered: Int = 0,
    val courses: List<EvaluatorCourse> = emptyList()
)
