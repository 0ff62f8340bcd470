package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/** Réponse de génération d'un code d'accès élève. */
@Serializable
data class AccessCodeGenResponse(
    val success: Boolean = false,
    val matricule: String = "",
    val code: String = "",
    val expiresAt: String = "",
)
