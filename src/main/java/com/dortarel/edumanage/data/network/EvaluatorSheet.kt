/*
 * Serializable sheet pairing one course with its students; JSON key entry_open maps to entryOpen,
 * and absent fields take their defaults.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EvaluatorSheet(
    val course: EvaluatorSheetCourse = EvaluatorSheetCourse(),
    @SerialName("entry_open") val entryOpen: Boolean = false,
    val students: List<EvaluatorStudent> = emptyList(),
)
