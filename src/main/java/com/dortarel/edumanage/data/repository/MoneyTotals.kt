/*
 * Carries due, paid, rest and count totals; every field defaults to zero, so MoneyTotals() is an
 * empty total.
 */
package com.dortarel.edumanage.data.repository

data class MoneyTotals(
    val due: Double = 0.0,
    val paid: Double = 0.0,
    val rest: Double = 0.0,
    val count: Int = 0
)
