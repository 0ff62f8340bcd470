/*
 * Holds permission flags and module names decoded from JSON, with snake_case keys for the flags.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode as false or an empty list.
 */
@Serializable
data class MePermissions(
    @SerialName("is_root") val isRoot: Boolean = false,
    @SerialName("can_compta") val canCompta: Boolean = false,
    val modules: List<String> = emptyList(),
)
