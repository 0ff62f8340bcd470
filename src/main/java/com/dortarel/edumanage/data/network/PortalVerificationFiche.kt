/*
 * Holds a verification record decoded with kotlinx.serialization: text fields plus nested course
 * and history lists.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the input decode to empty strings or lists
 * instead of failing.
 */
@Serializable
data class PortalVerificationFiche(
    val periode: String = "",
    val place: String = "",
    @SerialName("total_classe")
    val totalClasse: String = "",
    val pourcentage: String = "",
    val message: String = "",
    @SerialName("message_type")
    val messageType: String = "",
    val cours: List<PortalVerificationCourse> = emptyList(),
    val historique: List<PortalVerificationHistory> = emptyList(),
)
