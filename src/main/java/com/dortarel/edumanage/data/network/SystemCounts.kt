/*
 * Holds integer tallies decoded from a serialized payload, with one field per counted category.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to zero, so a key missing from the input decodes as 0; SerialName maps the
 * snake_case keys onto these properties.
 */
@Serializable
data class SystemCounts(
    val users: Int = 0,
    @SerialName("users_active") val usersActive: Int = 0,
    val roles: Int = 0,
    @SerialName("audit_logs") val auditLogs: Int = 0,
    val connections: Int = 0,
    @SerialName("bulletin_models") val bulletinModels: Int = 0,
    @SerialName("devices_pending") val devicesPending: Int = 0,
)
