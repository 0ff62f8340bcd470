/*
 * Holds a period's code, name and active flag decoded from JSON.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class EvaPeriod(
    val code: String = "",
    val name: String = "",
    val active: Boolean = false,
)
