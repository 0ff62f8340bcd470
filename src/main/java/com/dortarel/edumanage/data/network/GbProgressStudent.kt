/*
 * Student progress row whose points list may hold nulls; absent fields decode to empty or null.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class GbProgressStudent(
    val matricule: String = "",
    val name: String = "",
    val points: List<Double?> = emptyList(),
    val trend: Double? = null,
    val average: Double? = null,
)
