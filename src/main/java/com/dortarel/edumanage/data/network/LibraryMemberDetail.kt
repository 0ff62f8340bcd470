/*
 * Holds one library member's record as decoded by kotlinx.serialization, with the snake_case keys
 * id_empr, nb_actifs and nb_total mapped onto camelCase properties.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so an object that lacks any key still decodes: actif falls back to
 * true, the numbers to 0 and the strings to empty.
 */
@Serializable
data class LibraryMemberDetail(
    @SerialName("id_empr")  val idEmpr:  Int     = 0,
    val cb:                              String  = "",
    val nom:                             String  = "",
    val prenom:                          String  = "",
    val prof:                            String  = "",
    val categ:                           String  = "",
    val tel:                             String  = "",
    val mail:                            String  = "",
    val actif:                           Boolean = true,
    @SerialName("nb_actifs") val nbActifs: Int   = 0,
    @SerialName("nb_total")  val nbTotal:  Int   = 0,
)
