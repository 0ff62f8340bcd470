package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/** Réponse du batch save. */
@Serializable
data class SecSaveResponse(
    val ok: Boolean = true,
    val enregistrees: Int = 0,
    val erreurs: List<String> = emptyList(),
    val message: String = ""
)
