/*
 * Holds one bulletin record decoded with kotlinx.serialization, where four properties read
 * snake_case JSON keys through SerialName.
 */
package com.dortarel.edumanage.data.network

/**
 * Every property has a default, so a missing key decodes to 0, an empty string or false rather
 * than failing.
 */
@kotlinx.serialization.Serializable
data class PortalBulletin(
    val idinscription: Int = 0,
    val classe:        String = "",
    val annee:         String = "",
    val sem:           String = "",
    val salle:         String = "",
    @kotlinx.serialization.SerialName("nb_evals") val nbEvals: Int = 0,
    @kotlinx.serialization.SerialName("nb_publies") val nbPublies: Int = 0,
    @kotlinx.serialization.SerialName("note_payante") val notePayante: Boolean = false,
    @kotlinx.serialization.SerialName("environment_configured") val environmentConfigured: Boolean = false,
)
