/*
 * Decodes one bulletin model from JSON; missing keys take defaults, with active defaulting to
 * true, and three snake_case keys map onto camelCase properties.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SystemBulletinModelDto(
    val id: Int = 0,
    val code: String = "",
    val name: String = "",
    val file: String = "",
    val structure: String = "",
    val active: Boolean = true,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("start_column") val startColumn: String = "",
    @SerialName("start_row") val startRow: String = "",
)
