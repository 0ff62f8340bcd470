/*
 * Holds a serializable sync manifest, and every field has a default, so decoding accepts input
 * with keys left out.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class SyncManifest(
    val schemaVersion: String = "1.0.0",
    val entities: List<SyncEntityDef> = emptyList(),
    val idempotentPush: Boolean = false,
    val access: Map<String, SyncAccessDto> = emptyMap(),
)
