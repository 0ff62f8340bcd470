package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON missing any key still decodes.
 */
@Serializable
data class ResourceCategory(
    val key: String = "",
    val label: String = "",
)
