package com.dortarel.edumanage.data.config

import kotlinx.serialization.Serializable

/**
 * Config serveur de l'école (URLs, licence, modules actifs).
 */
@Serializable
data class SchoolConfig(
    val ecoleId: String,
    val ecoleNom: String,
    /** URL publique du site. */
    val urlPublic: String,
    val urlApi: String,
    val urlLicence: String = "",
    val cleLicence: String,
    val modulesActifs: List<String> = emptyList(),
    val versionSchema: String = "1.0.0",
    val syncIntervalSec: Int = 300,
    /** Logo école (optionnel). */
    val logoUrl: String = "",
    val city: String = "",
    /** `active`, `grace`, … */
    val licenseStatus: String = "active",
    val licenseType: String = "",
    val licenseExpiresAt: String = "",
    val licenseAmountDue: Double = 0.0,
    val licenseCurrency: String = "",
) {
    val apiBase: String get() = urlApi.trimEnd(*charArrayOf())
    val licenceBase: String get() = urlLicence.trimEnd(*charArrayOf())

    /** Licence valide si le statut est active, grace ou vide. */
    val licenseOk: Boolean
        get() = licenseStatus in setOf("active", "grace", "")
}
