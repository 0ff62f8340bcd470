package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Informations supplémentaires d'un bulletin
 */
@Serializable
data class SecInfosBulletin(
    val absences: List<Int?> = emptyList(),
    val remarques: List<String> = emptyList(),
    val decision: String = "",
    val decisionDetail: String = ""
)
