/*
 * Carries discipline configuration values decoded with kotlinx.serialization, mapping snake_case
 * JSON keys onto properties that hold each value as a string.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing key decodes to its default, so absent tolerance_retard_minutes gives "5"; callers must
 * parse these strings into numbers themselves.
 */
@Serializable
data class DisciplineConfigValuesDto(
    @SerialName("tolerance_retard_minutes") val toleranceRetardMinutes: String = "5",
    @SerialName("delai_justification_heures") val delaiJustificationHeures: String = "72",
    @SerialName("score_conduite_max") val scoreConduiteMax: String = "20"
)
