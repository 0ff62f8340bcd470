/*
 * Models a sync push result as a serializable pair of lists: typed confirmations and conflits kept
 * as raw JSON objects.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Both lists default to empty, so a missing key decodes as an empty list.
 */
@Serializable
data class SyncPushResponse(
    val confirmations: List<SyncConfirmation> = emptyList(),
    val conflits: List<JsonObject> = emptyList()
)
