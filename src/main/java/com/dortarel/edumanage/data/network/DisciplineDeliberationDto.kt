/*
 * Holds one discipline deliberation record decoded from JSON by kotlinx.serialization, with
 * SerialName mapping snake_case keys onto properties.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a key missing from the JSON decodes to 0 or an empty string
 * instead of failing.
 */
@Serializable
data class DisciplineDeliberationDto(
    val id: Int = 0,
    val reference: String = "",
    val titre: String = "",
    val type: String = "",
    @SerialName("type_deliberation") val typeDeliberation: String = "",
    val classe: String = "",
    val periode: String = "",
    val statut: String = "",
    @SerialName("date_seance") val dateSeance: String = "",
    @SerialName("president_nom") val presidentNom: String = "",
    @SerialName("nb_decisions") val nbDecisions: Int = 0,
)
