/*
 * Holds a decoded resources listing; every field has a default, so absent JSON keys become false,
 * zero or empty lists instead of failing decoding.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ResourcesResponse(
    val success: Boolean = false,
    @SerialName("can_publish") val canPublish: Boolean = false,
    val categories: List<ResourceCategory> = emptyList(),
    val total: Int = 0,
    val resources: List<ResourceDto> = emptyList()
)
