/*
 * Serializable period record; each field has a default, so absent keys decode to empty, zero or
 * false.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class CzPeriode(
    val code: String = "",
    val nom: String = "",
    val max: Double = 0.0,
    val active: Boolean = false,
    val exclue: Boolean = false,
    val saisie: Boolean = false
)
