package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ── Page finance générique ────────────────────────────────────────────────────
//
// Shell d'une page finance : titre, filtres, actions, blocs et droit
// d'écriture (can_write) renvoyé par le serveur.

@Serializable
data class FinPageResponse(
    val success: Boolean = false,
    val page: String = "",
    val titre: String = "",
    @SerialName("sous_titre") val sousTitre: String = "",
    @SerialName("can_write") val canWrite: Boolean = false,
    val filtres: List<DashFiltre> = emptyList(),
    val actions: List<DashAction> = emptyList(),
    val blocs: List<DashBlock> = emptyList(),
    @SerialName("web_url") val webUrl: String = "",
)
