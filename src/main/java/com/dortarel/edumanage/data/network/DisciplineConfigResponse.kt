/*
 * Models a discipline-configuration JSON reply; every field has a default, so missing keys decode
 * to false, null or empty lists.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Infraction and sanction types stay raw JsonElement, leaving their shape to callers.
 */
@Serializable
data class DisciplineConfigResponse(
    val success: Boolean = false,
    @SerialName("can_edit") val canEdit: Boolean = false,
    val config: DisciplineConfigValuesDto? = null,
    val grades: List<DisciplineGradeDto> = emptyList(),
    val periodes: List<String> = emptyList(),
    @SerialName("types_infractions") val typesInfractions: JsonElement? = null,
    @SerialName("types_sanctions") val typesSanctions: JsonElement? = null,
)
