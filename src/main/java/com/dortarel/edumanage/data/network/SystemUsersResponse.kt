/*
 * Models a serializable users reply: success flag, two counts and a user list.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode as false, zero or empty.
 */
@Serializable
data class SystemUsersResponse(
    val success: Boolean = false,
    val total: Int = 0,
    val active: Int = 0,
    val users: List<SystemUserDto> = emptyList()
)
