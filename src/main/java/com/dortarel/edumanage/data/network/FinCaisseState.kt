/*
 * Pairs an id and nom with two FinPosition values, stored as usd and fc.
 */
package com.dortarel.edumanage.data.network

data class FinCaisseState(
    val id: Int,
    val nom: String,
    val usd: FinPosition,
    val fc: FinPosition
)
