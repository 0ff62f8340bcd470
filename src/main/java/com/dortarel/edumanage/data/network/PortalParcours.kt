package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Parcours annuel. */
@Serializable
data class PortalParcours(
    val annee: String = "",
    val classe: String = "",
    val solde: Double = 0.0,
    @SerialName("est_arriere") val estArriere: Boolean = false,
)
