/*
 * Defines a serializable record of one sync operation, carrying a JSON payload with its entity,
 * timestamp, optional local id, base and force flag for encoding with kotlinx.serialization.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The opt-in is required because EncodeDefault belongs to the experimental kotlinx.serialization
 * API.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class SyncOperation(
    val operation: String,
    val entity: String,
    val localId: String? = null,
    val payload: JsonElement,
    val timestamp: Long,
    // Left out of the encoded form while they hold their defaults.
    @EncodeDefault(EncodeDefault.Mode.NEVER) val base: JsonElement? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val force: Boolean = false
)
