package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * An extra profile field: key, label and value. Every field has a default, so JSON missing any key still decodes.
 */
@Serializable
data class PortalProfileField(
    val key: String = "",
    val label: String = "",
    val value: String = "",
)
