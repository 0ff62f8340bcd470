/*
 * Models a portal profile payload decoded with kotlinx.serialization: role, children, student or
 * parent profile, edit and save flags, locked fields and identity corrections.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so missing keys decode to empty, false or null rather than
 * failing, and SerialName maps the snake_case keys.
 */
@Serializable
data class PortalProfileResponse(
    val role: String = "",
    val children: List<PortalChild> = emptyList(),
    @SerialName("can_edit") val canEdit: Boolean = false,
    val saved: Boolean = false,
    val notice: String = "",
    val eleve: PortalStudentProfile? = null,
    val parent: PortalParentProfile? = null,
    @SerialName("locked_fields") val lockedFields: List<String> = emptyList(),
    val corrections: List<IdentityRequest> = emptyList(),
    @SerialName("correction_fields") val correctionFields: List<CorrectionField> = emptyList(),
)
