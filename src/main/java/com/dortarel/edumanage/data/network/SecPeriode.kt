/*
 * Holds a period's number, label and active flag for kotlinx serialization.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so input may omit any of them.
 */
@Serializable
data class SecPeriode(
    val numero: Int = 0,
    val libelle: String = "",
    val active: Boolean = false
)
