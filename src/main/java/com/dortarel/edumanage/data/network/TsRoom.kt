/*
 * Describes one room in a network reply; absent keys decode as empty, false or zero.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class TsRoom(
    val name: String = "",
    val titulaire: Boolean = false,
    val effectif: Int = 0,
)
