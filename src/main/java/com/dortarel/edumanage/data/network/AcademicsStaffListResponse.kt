/*
 * Decodes a staff list reply into a total count and brief entries.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Missing keys decode to zero and an empty list.
 */
@Serializable
data class AcademicsStaffListResponse(
    val total: Int = 0,
    val staff: List<AcademicsStaffBrief> = emptyList(),
)
