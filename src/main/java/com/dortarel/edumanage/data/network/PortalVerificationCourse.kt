/*
 * Holds one course row decoded from JSON; all fields are Strings, and missing keys decode as empty
 * text.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PortalVerificationCourse(
    val cours: String = "",
    val cote: String = "",
    val max: String = "",
    val pourcentage: String = "",
    val professeur: String = "",
    val heures: String = "",
    val coefficient: String = "",
)
