/*
 * Carries a dashboard header decoded with kotlinx.serialization; missing keys take the defaults,
 * so empty strings, empty lists or a null score.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serial names map snake_case keys "sous_titre" and "logo_url" onto sousTitre and logoUrl.
 */
@Serializable
data class DashHero(
    val salutation: String = "",
    val titre: String = "",
    @SerialName("sous_titre") val sousTitre: String = "",
    val badges: List<String> = emptyList(),
    @SerialName("logo_url") val logoUrl: String = "",
    val initiales: String = "",
    val couleurs: List<String> = emptyList(),
    val score: DashScore? = null,
    val actions: List<DashAction> = emptyList(),
)
