package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Profil parent. */
@Serializable
data class PortalParentProfile(
    val nom: String = "",
    val email: String = "",
    val telephone: String = "",
    @SerialName("code_famille") val codeFamille: String = "",
    val depuis: String = "",
)
