package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/** Réponse d'une action simple du serveur (octroi, présence, ajout …) ; champs absents = défauts. */
@Serializable
data class ActionResponse(
    val success: Boolean = false,
    val ok: Boolean = false,
    val message: String = "",
    val error: String = "",
)
