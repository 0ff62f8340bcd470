/*
 * Serializable record for one module entry; every field has a default, so absent keys still
 * decode.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class SystemModuleEntry(
    val key: String = "",
    val label: String = "",
    val icon: String = "",
    val badge: Int = 0
)
