package com.dortarel.edumanage.data.network

/** Bilan d'une période, en USD et en FC. */
data class FinPeriodState(
    val label: String,
    val usd: FinPosition,
    val fc: FinPosition,
)
