/*
 * Holds a decoded profile response: role, kind, matricule, profile values keyed by field name,
 * which fields are editable or locked, and correction requests with their fields.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when the JSON omits any key; snake_case keys
 * map through SerialName.
 */
@Serializable
data class ProfileMeResponse(
    val success: Boolean = false,
    val role: String = "",
    val kind: String = "",
    val matricule: String = "",
    val profile: Map<String, String> = emptyMap(),
    val editable: List<String> = emptyList(),
    @SerialName("can_edit") val canEdit: Boolean = false,
    @SerialName("locked_fields") val lockedFields: List<String> = emptyList(),
    val corrections: List<IdentityRequest> = emptyList(),
    @SerialName("correction_fields") val correctionFields: List<CorrectionField> = emptyList(),
)
