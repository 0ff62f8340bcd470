/*
 * Holds branding fields that default to empty strings, with two helpers: color turns a "#RRGGBB"
 * text into an opaque ARGB Long, and safeUrl keeps an asset URL only if it is https, or http on
 * apiBase's host.
 */
package com.dortarel.edumanage.data.network

import java.util.Locale
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ─── Branding dynamique ─────────────────────────────────────────────────────
@Serializable
data class AppBranding(
    val name: String = "",
    val sigle: String = "",
    val tagline: String = "",
    @SerialName("logo_url") val logoUrl: String = "",
    @SerialName("splash_url") val splashUrl: String = "",
    @SerialName("site_url") val siteUrl: String = "",
    val primary: String = "",
    val accent: String = "",
    val version: String = "",
    val apiBase: String = "",
) {
    /** Couleur branding « #RRGGBB » → Long ARGB opaque, sinon fallback. */
    fun color(hex: String, fallback: Long): Long {
        val h = hex.trim()
        if (!h.matches(Regex("^#[0-9a-fA-F]{6}$"))) return fallback
        // Example: "#1A2B3C" drops '#', parses to 0x1A2B3C, ORing alpha gives 0xFF1A2B3C.
        return (0xFF000000 or h.drop(1).toLong(16))
    }
    /** URL « asset branding » utilisable seulement si https (ou http sur le même hôte que l'API). */
    fun safeUrl(url: String): String? {
        val u = url.trim()
        if (u.isEmpty()) return null
        // Host is the text after "://" up to '/' or '?', port included, lowercased with
        // Locale.ROOT so matching ignores device locale.
        fun host(s: String) = s.substringAfter("://").substringBefore('/').substringBefore('?').lowercase(Locale.ROOT)
        // A blank apiBase makes sameHost false, so plain http is then never accepted.
        val sameHost = apiBase.isNotBlank() && host(u) == host(apiBase)
        return if (u.startsWith("https://", true) || (u.startsWith("http://", true) && sameHost)) u else null
    }
}
