package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/** Cours taught by a staff member. */
@Serializable
data class AcademicsStaffAttribution(
    val idAttrib: Int = 0,
    val cours: String = "",
    val classe: String = "",
    val ponderation: Int = 0,
)
