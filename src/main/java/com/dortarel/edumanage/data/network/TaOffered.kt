/*
 * Serializable record of one offered item; every field has a default, so JSON lacking a key still
 * decodes.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key your_max fills yourMax, which stays null when absent, as does hours.
 */
@Serializable
data class TaOffered(
    val key: String = "",
    val name: String = "",
    val max: Double = 0.0,
    val exam: Boolean = false,
    val source: String = "programme",
    val active: Boolean = false,
    @SerialName("your_max")
    val yourMax: Double? = null,
    val taken: Boolean = false,
    val hours: Int? = null,
)
