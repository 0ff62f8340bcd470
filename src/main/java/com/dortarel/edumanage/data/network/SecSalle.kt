package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/** Une salle, avec son niveau. */
@Serializable
data class SecSalle(
    val nomSalle: String = "",
    val niveau: String = "",         // nom du niveau
    val niveauCode: String = ""      // code du niveau
)
