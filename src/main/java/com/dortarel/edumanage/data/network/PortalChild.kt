/*
 * Decodes one child entry from JSON, reading the nom_complet key into nomComplet.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Empty-string defaults let entries with missing keys still decode.
 */
@Serializable
data class PortalChild(
    val matricule: String = "",
    @SerialName("nom_complet") val nomComplet: String = "",
    val classe: String = "",
    val annee: String = "",
    val relation: String = "",
)
