/*
 * Serializable request body carrying a single redirect string, empty by default.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
internal data class WebTicketRequest(
    val redirect: String = "",
)
