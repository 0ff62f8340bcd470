/*
 * Pairs one AcademicsStaffFull with its AcademicsStaffAttribution list for kotlinx serialization.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Defaulted properties make both fields optional, so decoding tolerates their absence.
 */
@Serializable
data class AcademicsStaffProfileResponse(
    val staff: AcademicsStaffFull = AcademicsStaffFull(),
    val attributions: List<AcademicsStaffAttribution> = emptyList(),
)
