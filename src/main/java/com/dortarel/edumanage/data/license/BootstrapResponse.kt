/*
 * Carries the decoded JSON reply of a bootstrap request, with a success flag, an optional message,
 * identifiers, URLs, a module list and an optional license snapshot.
 */
package com.dortarel.edumanage.data.license

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a reply missing any key still decodes, leaving false, empty
 * strings, an empty list or null, and SerialName maps the snake_case JSON keys.
 */
@Serializable
data class BootstrapResponse(
    val success: Boolean = false,
    val message: String? = null,
    @SerialName("ecole_id") val ecoleId: String = "",
    @SerialName("ecole_nom") val ecoleNom: String = "",
    val city: String = "",
    @SerialName("logo_url") val logoUrl: String = "",
    @SerialName("url_public") val urlPublic: String = "",
    @SerialName("url_api") val urlApi: String = "",
    @SerialName("cle_licence") val cleLicence: String = "",
    @SerialName("modules_actifs") val modulesActifs: List<String> = emptyList(),
    val license: LicenseSnapshotDto? = null,
)
