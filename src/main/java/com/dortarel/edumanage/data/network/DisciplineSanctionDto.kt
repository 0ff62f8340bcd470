/*
 * Holds one discipline sanction record as exchanged over the network, mapping snake_case JSON keys
 * onto Kotlin properties.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each key as optional and a missing
 * one decodes to 0 or an empty string instead of failing.
 */
@Serializable
data class DisciplineSanctionDto(
    val id: Int = 0,
    val matricule: String = "",
    @SerialName("nom_eleve") val nomEleve: String = "",
    @SerialName("classe_eleve") val classeEleve: String = "",
    @SerialName("type_sanction") val typeSanction: String = "",
    @SerialName("categorie_sanction") val categorieSanction: String = "",
    val description: String = "",
    @SerialName("date_decision") val dateDecision: String = "",
    val executee: Int = 0,
    @SerialName("incident_ref") val incidentRef: String = ""
)
