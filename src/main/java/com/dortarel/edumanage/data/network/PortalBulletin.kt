package com.dortarel.edumanage.data.network

/**
 * Every field has a default, so decoding tolerates absent keys.
 */
@kotlinx.serialization.Serializable
data class PortalBulletin(
    val idinscription: Int = 0,
    val classe:        String = "",
    val annee:         String = ""
)
