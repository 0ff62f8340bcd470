package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/** Signature de l'acte d'engagement ; [status] est le statut à jour quand le serveur le renvoie. */
@Serializable
data class EngagementSignResponse(
    val ok: Boolean = false,
    val status: EngagementStatusResponse? = null,
)
