package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * DTO système.
 */
@Serializable
data class SystemUserDto(
    val id           : Int     = 0,
    val username     : String  = "",
    val role         : String  = "",
    @SerialName("display_name")
    val displayName  : String  = "",
    val matricule    : String  = "",
    val email        : String  = "",
    val phone        : String  = "",
    @SerialName("photo_url")
    val photoUrl     : String  = "",
    val active       : Boolean = true,
    @SerialName("last_login")
    val lastLogin    : String  = "",
    @SerialName("created_at")
    val createdAt    : String  = ""
)
