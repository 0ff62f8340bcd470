package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Programme sections together with the edit permission and an optional message.
 */
@Serializable
data class SecProgramme(
    val sections: List<SecProgSection> = emptyList(),
    val canEdit: Boolean = false,
    val message: String = "",
)
