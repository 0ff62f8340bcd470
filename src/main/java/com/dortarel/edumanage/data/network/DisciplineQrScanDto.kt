/*
 * Holds one discipline QR scan (student, action, scan time), read from JSON with snake_case keys
 * mapped by SerialName.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to an empty string, so a missing key decodes without error.
 */
@Serializable
data class DisciplineQrScanDto(
    val matricule: String = "",
    @SerialName("nom_eleve") val nomEleve: String = "",
    val action: String = "",
    @SerialName("scanned_at") val scannedAt: String = "",
)
