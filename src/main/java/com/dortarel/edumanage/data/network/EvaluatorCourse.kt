package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * DTO for a course entry.
 */
@Serializable
data class EvaluatorCourse(
    val id: Int = 0,
    val name: String = "",
    val code: String = "",
    val max: Double = 0.0,
    val total: Int = 0,
    val entered: Int = 0,
)
