package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ── Emploi du temps ───────────────────────────────────────────────────────────

@Serializable
data class MyScheduleSlot(
    val jour: String = "",
    val numero: Int = 0,
    @SerialName("heure_debut") val heureDebut: String = "",
    @SerialName("heure_fin") val heureFin: String = "",
    val classe: String = "",
    @SerialName("code_classe") val codeClasse: String = "",
    val cours: String = "",
    @SerialName("code_cours") val codeCours: String = "",
    val salle: String = "",
)
