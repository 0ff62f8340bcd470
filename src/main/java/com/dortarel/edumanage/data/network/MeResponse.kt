package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/** `{ user, permissions }` */
@Serializable
data class MeResponse(
    val user: AuthUser,
    val permissions: MePermissions? = null,
)
