/*
 * Holds user account fields that kotlinx.serialization encodes and decodes.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys take their defaults, so role becomes "user", and structureScope is read from the key
 * structure_scope.
 */
@Serializable
data class AuthUser(
    val id: String = "",
    val username: String = "",
    val role: String = "user",
    val displayName: String = "",
    val matricule: String? = null,
    @SerialName("structure_scope")
    val structureScope: Int? = null,
    val photo: String = ""
)
