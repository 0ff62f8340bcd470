/*
 * Serializable book record carrying copy counts and a reservation flag.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Three properties read renamed keys, and absent keys fall back to the listed defaults.
 */
@Serializable
data class LibBook(
    @SerialName("notice_id") val noticeId: Int = 0,
    val titre: String = "",
    val auteurs: String = "",
    val annee: String = "",
    val cote: String = "",
    @SerialName("nb_expl") val nbExpl: Int = 0,
    @SerialName("nb_dispo") val nbDispo: Int = 0,
    val reserve: Boolean = false
)
