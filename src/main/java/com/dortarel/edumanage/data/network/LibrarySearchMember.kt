/*
 * Holds one library-search member row; every field has a default, so absent JSON keys still
 * decode.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LibrarySearchMember(
    @SerialName("id_empr")  val idEmpr:  Int     = 0,
    val cb:           String  = "",
    val nom:          String  = "",
    val prenom:       String  = "",
    val categ:        String  = "",
    val actif:        Boolean = true,
    @SerialName("nb_prets") val nbPrets: Int     = 0
)
