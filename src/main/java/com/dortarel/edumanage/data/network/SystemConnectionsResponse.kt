package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/** Historique des connexions. */
@Serializable
data class SystemConnectionsResponse(
    val connections: List<SystemConnectionDto> = emptyList(),
)
