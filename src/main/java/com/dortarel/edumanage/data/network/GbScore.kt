/*
 * Serializable score record whose score defaults to null and status to "note".
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class GbScore(
    val score: Double? = null,
    val status: String = "note"
)
