package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * A field the user may ask to correct: its key and display label. Every field has a default, so JSON missing any key still decodes.
 */
@Serializable
data class CorrectionField(
    val key: String = "",
    val label: String = "",
)
