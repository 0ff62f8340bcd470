/*
 * Holds one results period decoded from JSON; absent fields default to empty or false.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ResultsPeriodDto(
    val code: String = "",
    val nom: String = "",
    val visible: Boolean = false,
)
