/*
 * Bundles a member's loans with nbRetards, amendeSolde, amendeBloque and peutPreter values.
 */
package com.dortarel.edumanage.data.network

data class LoanDeskMemberLoans(
    val loans: List<LoanDeskLoan>,
    val nbRetards: Int, val amendeSolde: Double,
    val amendeBloque: Boolean, val peutPreter: Boolean
)
