/*
 * Holds one balance's figures: opening amount, inflows, outflows, adjustments and closing amount.
 */
package com.dortarel.edumanage.data.network

data class FinPosition(
    val initial: Double,
    val entrees: Double,
    val sorties: Double,
    val ajustements: Double,
    val cloture: Double,
)
