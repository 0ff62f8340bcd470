/*
 * Holds one library book as decoded from JSON. Snake_case keys map to fields through SerialName,
 * and every field has a default, so a missing key decodes to zero or an empty string.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LibraryBook(
    @SerialName("notice_id") val noticeId: Int = 0,
    val titre: String = "",
    val code: String = "",
    val year: String = "",
    val auteurs: String = "",
    val cote: String = "",
    @SerialName("nb_expl") val nbExpl: Int = 0,
    @SerialName("nb_dispo") val nbDispo: Int = 0,
    @SerialName("cover_url") val coverUrl: String = "",
)
