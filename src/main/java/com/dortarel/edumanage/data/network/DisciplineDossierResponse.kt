/*
 * Decodes a discipline-dossier reply, and defaults let missing JSON keys decode without failing.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Reads the JSON key annee_scolaire into anneeScolaire.
 */
@Serializable
data class DisciplineDossierResponse(
    val success: Boolean = false,
    val matricule: String = "",
    @SerialName("annee_scolaire") val anneeScolaire: String = "",
    val dossier: DisciplineDossierDto = DisciplineDossierDto(),
)
