/*
 * Serializable section record whose keys match its property names, except that input key
 * structure_id fills structureId; absent keys take the zero or empty defaults.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DashSection(
    val id          : Int    = 0,
    val libelle     : String = "",
    val type        : String = "",
    val couleur     : String = "",
    @SerialName("structure_id") val structureId: Int = 0,
)
