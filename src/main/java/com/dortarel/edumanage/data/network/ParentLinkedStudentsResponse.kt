/*
 * Decodes a user together with their linked students; any field missing from the JSON falls back
 * to a placeholder user or an empty list.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ParentLinkedStudentsResponse(
    val user: AuthUser = AuthUser("", "", "user", "", null),
    @SerialName("linked_students") val linkedStudents: List<LinkedStudent> = emptyList()
)
