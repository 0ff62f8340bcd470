package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON missing any key still decodes.
 */
@Serializable
data class StaffRoom(
    val code: String = "",
    val nom: String = "",
    val eleves: Int = 0,
    val cours: List<StaffCourse> = emptyList(),
)
