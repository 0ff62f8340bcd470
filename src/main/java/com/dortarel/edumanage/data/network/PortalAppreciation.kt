package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Appréciation du bulletin : code, libellé, couleur et texte. Every field has a default, so JSON missing any key still decodes.
 */
@Serializable
data class PortalAppreciation(
    val code: String = "",
    val label: String = "",
    val couleur: String = "",
    val texte: String = "",
)
