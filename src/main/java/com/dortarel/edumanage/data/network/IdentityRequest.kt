package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Demande de correction d'identité. */
@Serializable
data class IdentityRequest(
    val id: Int = 0,
    @SerialName("subject_type") val subjectType: String = "eleve",
    @SerialName("subject_id") val subjectId: String = "",
    @SerialName("subject_name") val subjectName: String = "",
    val field: String = "",
    val label: String = "",
    @SerialName("old_value") val oldValue: String = "",
    @SerialName("new_value") val newValue: String = "",
    @SerialName("has_photo") val hasPhoto: Boolean = false,
    val motif: String = "",
    val source: String = "",
    val status: String = "pending",
    val note: String = "",
    @SerialName("created_at") val createdAt: String = "",
)
