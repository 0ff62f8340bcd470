package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/** Un parent/tuteur : rôle, nom et téléphone. */
@Serializable
data class TsParent(
    val role: String = "",
    val name: String = "",
    val phone: String = "",
)
