package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON missing any key still decodes.
 */
@Serializable
data class PortalEvalPeriode(
    val code: String = "",
    val nom: String = "",
    val bilan: PortalBilan? = null,
)
