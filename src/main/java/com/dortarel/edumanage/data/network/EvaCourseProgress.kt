/*
 * Carries one item's id, name, entered count and total; absent keys decode as defaults.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class EvaCourseProgress(
    val id: Int = 0,
    val name: String = "",
    val entered: Int = 0,
    val total: Int = 0,
)
