/*
 * Serializable payload holding classe, annee, periode, a list of eleves and an optional error
 * text.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when any key is absent.
 */
@Serializable
data class AcademicsRepechageResponse(
    val classe: String = "",
    val annee: String = "",
    val periode: String = "",
    val eleves: List<AcademicsRepechageStudent> = emptyList(),
    val error: String? = null
)
