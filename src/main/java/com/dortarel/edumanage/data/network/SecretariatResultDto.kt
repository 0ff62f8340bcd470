/*
 * One entry of the hub reply's resultats list.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON key nom_complet fills nomComplet, and missing keys become empty strings.
 */
@Serializable
data class SecretariatResultDto(
    val matricule: String = "",
    @SerialName("nom_complet") val nomComplet: String = "",
    val classe: String = "",
)
