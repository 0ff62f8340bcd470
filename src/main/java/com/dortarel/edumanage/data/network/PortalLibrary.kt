/*
 * Holds one serializable library account snapshot with defaults for absent fields, and derives how
 * many loans are overdue.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PortalLibrary(
    val available: Boolean = false,
    val message: String = "",
    val member: LibMember? = null,
    val amende: Double = 0.0,
    val loans: List<LibLoan> = emptyList(),
    val reservations: List<LibReservation> = emptyList(),
    val history: List<LibHistory> = emptyList()
) {
    /**
     * Counts loans whose joursRetard is above zero, so delays 0, 3 and 1 give 2.
     */
    val overdue get() = loans.count { it.joursRetard > 0 }
}
