/*
 * Serializable discipline period; the defaults let decoding succeed when JSON keys are absent.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class DisciplinePeriodeDto(
    val code: String = "",
    val nom: String = "",
    val active: Boolean = false,
)
