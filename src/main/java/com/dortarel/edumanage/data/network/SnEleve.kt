package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON missing any key still decodes. A missing cote decodes as null.
 */
@Serializable
data class SnEleve(
    val matricule: String = "",
    val nomComplet: String = "",
    val cote: Double? = null,
)
