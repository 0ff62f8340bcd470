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
    // Read by IdentityRequestsScreen: a request already applied, and the parent's grouped request.
    @SerialName("already_updated") val alreadyUpdated: Boolean = false,
    @SerialName("student_name") val studentName: String = "",
    @SerialName("is_primary") val isPrimary: Boolean = false,
    @SerialName("group_size") val groupSize: Int = 1,
    @SerialName("parent_role_label") val parentRoleLabel: String = "",
    @SerialName("parent_name") val parentName: String = "",
    @SerialName("field_label") val fieldLabel: String = "",
    @SerialName("current_value") val currentValue: String? = null,
    @SerialName("requested_value") val requestedValue: String? = null,
    @SerialName("parent_comment") val parentComment: String? = null,
    @SerialName("reviewed_at") val reviewedAt: String? = null,
)
