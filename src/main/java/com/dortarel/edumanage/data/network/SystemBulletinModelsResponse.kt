/*
 * Serializable response with a success flag, bulletin models and an assignment count; missing
 * fields decode to false, empty or zero.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class SystemBulletinModelsResponse(
    val success: Boolean = false,
    val models: List<SystemBulletinModelDto> = emptyList(),
    val assignments: Int = 0
)
