/*
 * Holds a menu response decoded with kotlinx.serialization, where missing JSON keys fall back to
 * false, empty strings or empty lists.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key "base_url" is read into baseUrl through SerialName.
 */
@Serializable
data class MenuResponse(
    val success: Boolean = false,
    @SerialName("base_url") val baseUrl: String = "",
    val role: String = "",
    val modules: List<String> = emptyList(),
    val menu: List<MenuNode> = emptyList(),
    val mode: String = ""
)
