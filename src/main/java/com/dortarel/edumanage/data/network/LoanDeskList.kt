/*
 * Wraps desk loans with an availability flag, a message and a write flag.
 */
package com.dortarel.edumanage.data.network

data class LoanDeskList(
    val available: Boolean,
    val message: String,
    val canWrite: Boolean,
    val loans: List<LoanDeskLoan>
)
