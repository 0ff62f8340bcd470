/*
 * Serializable class entry whose defaults let missing keys decode without error.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class AcademicsClass(
    val code: String = "",
    val label: String = "",
    val effectif: Int = 0
)
