/*
 * Wraps a QR scan history reply; missing keys decode as failure with no entries.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class DisciplineQrHistoryResponse(
    val success: Boolean = false,
    val history: List<DisciplineQrScanDto> = emptyList()
)
