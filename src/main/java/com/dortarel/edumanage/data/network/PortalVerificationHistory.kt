/*
 * Serializable record of three text fields, whose defaults let decoding succeed when any field is
 * absent.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PortalVerificationHistory(
    val periode: String = "",
    val place: String = "",
    val pourcentage: String = "",
)
