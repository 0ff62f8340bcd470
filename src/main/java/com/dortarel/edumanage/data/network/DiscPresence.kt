package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ─── Module DISC · Historique présence ────────────────────────────────
@Serializable
data class DiscPresence(
    val jours: Int = 0,
    val presents: Int = 0,
    @SerialName("absences_justifiees") val absJ: Int = 0,
    @SerialName("absences_non_justifiees") val absNj: Int = 0,
    val retards: Int = 0,
    val taux: Double? = null
)
