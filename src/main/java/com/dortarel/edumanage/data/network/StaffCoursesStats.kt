/*
 * Counts nested in StaffCoursesResponse.stats; any key missing from the JSON decodes as zero.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StaffCoursesStats(
    val salles: Int = 0,
    val cours: Int = 0,
    val ponderation: Int = 0,
    val eleves: Int = 0,
)
