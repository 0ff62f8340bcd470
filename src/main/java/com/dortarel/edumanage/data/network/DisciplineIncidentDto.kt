/*
 * Holds one discipline incident record as it is decoded from or encoded to JSON with
 * kotlinx.serialization, with the snake_case keys mapped onto camelCase properties.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A key missing from the JSON takes its default here: an empty string, 0 for id, 1 for
 * niveauGravite and "valide" for validation.
 */
@Serializable
data class DisciplineIncidentDto(
    val id: Int = 0,
    val reference: String = "",
    val matricule: String = "",
    @SerialName("nom_eleve") val nomEleve: String = "",
    val classe: String = "",
    val periode: String = "",
    @SerialName("periode_nom") val periodeNom: String = "",
    @SerialName("type_infraction") val typeInfraction: String = "",
    @SerialName("niveau_gravite") val niveauGravite: Int = 1,
    val statut: String = "",
    val validation: String = "valide",
    @SerialName("motif_rejet") val motifRejet: String = "",
    @SerialName("preuve_url") val preuveUrl: String = "",
    val description: String = "",
    @SerialName("date_incident") val dateIncident: String = "",
)
