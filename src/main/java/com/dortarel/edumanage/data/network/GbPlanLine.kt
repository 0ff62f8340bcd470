/*
 * Holds one serializable plan line; absent text fields decode as empty strings and absent numeric
 * fields as null.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class GbPlanLine(
    val matricule: String = "",
    val name: String = "",
    val note: Double? = null,
    val official: Double? = null,
)
