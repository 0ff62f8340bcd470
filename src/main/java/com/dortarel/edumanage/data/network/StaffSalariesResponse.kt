/*
 * Holds a decoded staff salary summary with totals, a latest entry, history, advances and bonuses.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON that omits a field still decodes, with devise then falling
 * back to USD.
 */
@Serializable
data class StaffSalariesResponse(
    val enseignant: String = "",
    val devise: String = "USD",
    val annee: String = "",
    val totaux: StaffSalaryTotals = StaffSalaryTotals(),
    val dernier: StaffSalary? = null,
    val historique: List<StaffSalary> = emptyList(),
    val avances: List<StaffAdvance> = emptyList(),
    val primes: List<StaffBonus> = emptyList(),
)
