/*
 * Decodes coaching content; when keys are absent it is unavailable, with an empty headline and no
 * blocks.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PortalCoach(
    val available: Boolean = false,
    val headline: String = "",
    val blocs: List<DashBlock> = emptyList(),
)
