/*
 * Serializable holder pairing an annee and trimestre with lists of SecPeriode and
 * SecMaternelleStat.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode as empty values and trimestre 1.
 */
@Serializable
data class SecMaternelleStats(
    val annee: String = "",
    val trimestre: Int = 1,
    val periodes: List<SecPeriode> = emptyList(),
    val classes: List<SecMaternelleStat> = emptyList()
)
