/*
 * Serializable preview holding two maxima, a fingerprint and a list of TaPreviewNote entries with
 * a separate total count.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing any key still decodes.
 */
@Serializable
data class TaPreview(
    val attribution: Int = 0,
    @SerialName("old_max") val oldMax: Double = 0.0,
    @SerialName("new_max") val newMax: Double = 0.0,
    val fingerprint: String = "",
    val notes: List<TaPreviewNote> = emptyList(),
    @SerialName("total_notes") val totalNotes: Int = 0,
)
