package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/** Résultat d'une action de bibliothèque. */
@Serializable
data class LibraryActionResult(
    val ok: Boolean = false,
    val msg: String = "",
    val retour: String = "",
)
