/*
 * Describes one decoded engagement category; absent JSON fields take the defaults shown, and the
 * JSON key nb_articles fills nbArticles.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EngagementCategoryDto(
    val id: Int = 0,
    val titre: String = "",
    val code: String = "",
    val icone: String = "",
    val couleur: String = "#1d4ed8",
    val ordre: Int = 0,
    @SerialName("nb_articles") val nbArticles: Int = 0,
)
