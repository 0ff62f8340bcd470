package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/** Autorisations de modification de profil en cours. */
@Serializable
data class ProfileGrantsResponse(
    val grants: List<ProfileGrantDto> = emptyList(),
)
