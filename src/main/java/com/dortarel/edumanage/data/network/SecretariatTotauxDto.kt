package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON missing any key still decodes.
 */
@Serializable
data class SecretariatTotauxDto(
    val eleves: Int = 0,
    val classes: Int = 0,
    val enseignants: Int = 0,
    @SerialName("nouvelles_inscriptions") val nouvellesInscriptions: Int = 0,
)
