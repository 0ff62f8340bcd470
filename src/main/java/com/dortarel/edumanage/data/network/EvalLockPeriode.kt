/*
 * Serializable value holding a code, a nom, and open and active flags.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Fields missing from decoded input take these defaults: open is true, the others are empty or
 * false.
 */
@Serializable
data class EvalLockPeriode(
    val code: String = "",
    val nom: String = "",
    val open: Boolean = true,
    val active: Boolean = false
)
