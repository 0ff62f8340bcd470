/*
 * Compares expected and paid fee amounts in one currency.
 */
package com.dortarel.edumanage.data.repository

import kotlin.ranges.coerceAtLeast

data class FeeBalance(
    val devise: String,
    val attendu: Double,
    val paye: Double,
) {
    val reste: Double get() = (attendu - paye).coerceAtLeast(0.0)
    /**
     * Counts as settled below one cent, e.g. 0.005 remaining.
     */
    val solde: Boolean get() = reste <= 0.009
}
