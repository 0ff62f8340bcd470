/*
 * Serializable holder for annee, trimestre, periodes and classes.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Absent fields decode to their defaults, so trimestre becomes 1.
 */
@Serializable
data class SecPrimaireStats(
    val annee: String = "",
    val trimestre: Int = 1,
    val periodes: List<SecPeriode> = emptyList(),
    val classes: List<SecPrimaireStat> = emptyList()
)
