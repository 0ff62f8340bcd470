package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON missing any key still decodes.
 */
@Serializable
data class SnPeriode(
    val code: String = "",
    val nom: String = "",
    val examen: Boolean = false,
    val ouverte: Boolean = false,
)
