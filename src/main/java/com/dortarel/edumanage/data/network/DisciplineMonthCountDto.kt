/*
 * Holds one mois and nb pair; missing JSON fields take these defaults.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class DisciplineMonthCountDto(
    val mois: String = "",
    val nb: Int = 0
)
