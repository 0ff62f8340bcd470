/*
 * Models a serializable justifications reply; the defaults let a payload that lacks a key still
 * decode, as false, zero or an empty list.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class DisciplineJustificationsResponse(
    val success: Boolean = false,
    val total: Int = 0,
    val pending: Int = 0,
    val justifications: List<DisciplineJustificationDto> = emptyList()
)
