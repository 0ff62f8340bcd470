/*
 * Defines a serializable network data record whose fields all default to zero, empty or false.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Because every field has a default, decoding accepts input that omits any of them.
 */
@Serializable
data class SnCours(
    val idAttrib: Int = 0,
    val cours: String = "",
    val ponderation: Double = 0.0,
    val max: Double = 0.0,
    val excluExamen: Boolean = false,
    val evalues: Int = 0
)
