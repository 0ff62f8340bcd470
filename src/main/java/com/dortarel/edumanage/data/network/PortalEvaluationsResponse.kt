/*
 * Holds one decoded portal evaluations payload: the student's identity, a list of children, access
 * status, eligibility, periods, courses, a total count, an average, keyed bilans and an optional
 * coach.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a key missing from the JSON decodes without error; hasStudent
 * and allowed default to true, so an absent flag reads as true. Snake_case keys are mapped through
 * SerialName.
 */
@Serializable
data class PortalEvaluationsResponse(
    @SerialName("has_student") val hasStudent: Boolean = true,
    val matricule: String = "",
    @SerialName("nom_complet") val nomComplet: String = "",
    val classe: String = "",
    val annee: String = "",
    val children: List<PortalChild> = emptyList(),
    val allowed: Boolean = true,
    @SerialName("access_message") val accessMessage: String = "",
    val eligibilite: PortalEligibilite? = null,
    val periodes: List<PortalEvalPeriode> = emptyList(),
    val cours: List<PortalEvalCours> = emptyList(),
    @SerialName("total_cotes") val totalCotes: Int = 0,
    val moyenne: Double = 0.0,
    val bilans: Map<String, PortalBilan> = emptyMap(),
    val coach: PortalCoach? = null,
)
