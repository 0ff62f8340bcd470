/*
 * Serializable room record whose code, name and section default to empty.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class TaRoom(
    val code: String = "",
    val name: String = "",
    val section: String = "",
)
