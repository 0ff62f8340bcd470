/*
 * Serializable discipline permission flags mapped from snake_case JSON keys; each defaults to
 * false when missing.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DisciplinePermissionsDto(
    @SerialName("can_declare") val canDeclare: Boolean = false,
    @SerialName("can_validate") val canValidate: Boolean = false,
)
