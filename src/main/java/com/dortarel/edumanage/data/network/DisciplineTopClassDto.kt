/*
 * Serializable per-class record; SerialName maps the JSON keys nb_fautes, total_pondere and
 * nb_eleves onto camelCase properties.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so an absent key decodes as an empty string or zero.
 */
@Serializable
data class DisciplineTopClassDto(
    val classe: String = "",
    @SerialName("nb_fautes") val nbFautes: Int = 0,
    @SerialName("total_pondere") val totalPondere: Float = 0f,
    @SerialName("nb_eleves") val nbEleves: Int = 0,
)
