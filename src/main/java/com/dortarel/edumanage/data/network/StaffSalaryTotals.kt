package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON missing any key still decodes.
 */
@Serializable
data class StaffSalaryTotals(
    val salairesAnnee: Double = 0.0,
    val primesAnnee: Double = 0.0,
    val avancesAnnee: Double = 0.0,
)
