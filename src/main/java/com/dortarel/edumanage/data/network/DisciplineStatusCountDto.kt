/*
 * Serializable statut and nb pair; missing keys decode to empty text and zero.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class DisciplineStatusCountDto(
    val statut: String = "",
    val nb: Int = 0,
)
