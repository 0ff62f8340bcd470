/*
 * Serializable record pairing a local id, server id and status.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when any key is missing.
 */
@Serializable data class SyncConfirmation(val localId: String? = null, val serverId: String? = null, val statut: String = "")
