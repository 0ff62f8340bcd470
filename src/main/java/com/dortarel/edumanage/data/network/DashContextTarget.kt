/*
 * Serializable record pairing a context string with two optional integer ids.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps the snake_case keys structure_id and section_id to these properties; absent ids
 * decode as null.
 */
@Serializable
data class DashContextTarget(
    val context: String = "",
    @SerialName("structure_id") val structureId: Int? = null,
    @SerialName("section_id") val sectionId: Int? = null,
)
