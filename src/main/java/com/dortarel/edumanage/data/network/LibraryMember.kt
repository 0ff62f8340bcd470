package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Emprunteur lecteur */
@Serializable
data class LibraryMember(
    @SerialName("id_empr") val idEmpr: Int = 0,
    val cb: String = "",
    val nom: String = "",
    val prenom: String = "",
    val prof: String = "",
    val categ: String = "",
    val tel: String = "",
    val mail: String = "",
    val actif: Boolean = true,
    @SerialName("nb_prets") val nbPrets: Int = 0
)
