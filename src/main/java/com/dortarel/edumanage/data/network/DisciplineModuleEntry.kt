/*
 * Serializable module entry whose missing keys decode to empty strings or a zero badge.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class DisciplineModuleEntry(
    val key: String = "",
    val label: String = "",
    val icon: String = "",
    val badge: Int = 0
)
