/*
 * Decoded staff course summary; every property has a default, so absent JSON keys yield empty
 * strings, zeroed stats or an empty room list.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StaffCoursesResponse(
    val enseignant: String = "",
    val annee: String = "",
    val periode: String = "",
    val stats: StaffCoursesStats = StaffCoursesStats(),
    val salles: List<StaffRoom> = listOf(),
)
