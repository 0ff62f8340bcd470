package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Prêt de bibliothèque */
@Serializable
data class LibraryLoan(
    @SerialName("expl_id")     val explId: Int = 0,
    val titre: String = "",
    val auteurs: String = "",
    val membre: String = "",
    @SerialName("id_empr")     val idEmpr: Int = 0,
    val cote: String = "",
    val cb: String = "",
    val date: String = "",
    val retour: String = "",
    @SerialName("jours_retard") val joursRetard: Int = 0
)
