/*
 * Serializable sync push body: the operations to send, plus a protocol version that defaults to 2.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class SyncPushRequest(
    val operations: List<SyncOperation>,
    val protocolVersion: Int = 2
)
