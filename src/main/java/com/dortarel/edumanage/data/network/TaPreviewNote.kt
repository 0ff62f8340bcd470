/*
 * Serializable note entry; nouvelle stays null when its key is absent.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class TaPreviewNote(
    val periode: String = "",
    val note: Double = 0.0,
    val nouvelle: Double? = null,
)
