package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

// ── Filtres ───────────────────────────────────────────────────────
@Serializable
data class DashFiltre(
    val cle: String = "",
    val label: String = "",
    val type: String = "select",
    val valeur: String = "",
    val options: List<DashOption> = emptyList(),
)
