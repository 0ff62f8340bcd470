/*
 * Course details nested in an evaluator sheet; every field has a default, so absent keys still
 * decode.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class EvaluatorSheetCourse(
    val id: Int = 0,
    val name: String = "",
    val room: String = "",
    val max: Double = 0.0,
    val period: String = "",
)
