package com.dortarel.edumanage.data.network

/** Résultat de l'envoi d'une note : acceptée ([ok]) ou refusée avec [message]. */
data class SnResult(
    val matricule: String,
    val ok: Boolean,
    val message: String,
)
