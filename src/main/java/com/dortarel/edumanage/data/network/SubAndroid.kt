/*
 * Holds one record of strings, optional nested objects, a string map and a SubEvent list for
 * kotlinx.serialization.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing a field still decodes, leaving it empty or null.
 */
@Serializable
data class SubAndroid(
    val key: String = "",
    val label: String = "",
    val tone: String = "",
    val detail: String = "",
    val trial: com.dortarel.edumanage.data.network.SubTrial? = null,
    val reactivation: com.dortarel.edumanage.data.network.SubReactivation? = null,
    val request: com.dortarel.edumanage.data.network.SubRequest? = null,
    val choices: Map<String, String> = mapOf(),
    val timeline: List<com.dortarel.edumanage.data.network.SubEvent> = listOf()
)
