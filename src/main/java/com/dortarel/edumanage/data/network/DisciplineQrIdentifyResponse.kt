/*
 * Serializable identify reply; absent JSON keys decode as false, an empty matricule and a null
 * profile.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class DisciplineQrIdentifyResponse(
    val success: Boolean = false,
    val matricule: String = "",
    val profile: DisciplineStudentProfileDto? = null,
)
