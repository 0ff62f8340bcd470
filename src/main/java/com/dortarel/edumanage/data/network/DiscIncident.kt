package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

// ─── Module DISC · Incidents ───────────────────────────────────────────
@Serializable
data class DiscIncident(
    val date: String = "",
    val type: String = "",
    val gravite: String = "",
    val lieu: String = "",
    val description: String = "",
    val statut: String = ""
)
