package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * État de publication sur le portail. Tous les champs sont optionnels et
 * prennent leur valeur par défaut s'ils sont absents.
 */
@Serializable
data class PortalPublication(
    val state: String = "",
    val evaluations: Boolean = false,
    val proclamation: Boolean = false,
    val bulletins: Boolean = false,
    val periodes: List<String> = emptyList(),
    @SerialName("opens_at") val opensAt: String = "",
    @SerialName("closes_at") val closesAt: String = "",
    val message: String = ""
)
