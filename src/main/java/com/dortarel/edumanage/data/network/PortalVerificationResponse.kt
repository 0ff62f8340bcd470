/*
 * Holds a portal verification reply decoded with kotlinx.serialization, where SerialName maps the
 * snake_case JSON keys onto camelCase properties and anyOpen folds the three opening flags into
 * one check.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a reply missing any key still decodes, giving an empty child
 * list, empty strings, false flags or null nested objects.
 */
@Serializable
data class PortalVerificationResponse(
    val children: List<PortalChild> = emptyList(),
    val matricule: String = "",
    @SerialName("nom_complet") val nomComplet: String = "",
    val classe: String = "",
    @SerialName("bulletins_ouverts") val bulletinsOuverts: Boolean = false,
    @SerialName("proclamation_ouverte") val proclamationOuverte: Boolean = false,
    @SerialName("evaluations_ouvertes") val evaluationsOuvertes: Boolean = false,
    @SerialName("bulletins_message") val bulletinsMessage: String = "",
    val publication: PortalPublication? = null,
    val eligibilite: PortalEligibilite? = null,
    val message: String = "",
    val fiche: PortalVerificationFiche? = null,
) {
    /** True when at least one document is open. */
    val anyOpen: Boolean get() = bulletinsOuverts || proclamationOuverte || evaluationsOuvertes
}
