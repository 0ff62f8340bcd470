package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON missing any key still decodes.
 */
@Serializable
data class StaffSalary(
    val periode: String = "",
    val brut: Double = 0.0,
    val primes: Double = 0.0,
    val retenues: Double = 0.0,
    val net: Double = 0.0,
    val statut: String = "",
)
