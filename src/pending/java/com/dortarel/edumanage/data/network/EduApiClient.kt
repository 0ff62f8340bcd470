/*
 * Shared network helpers: a lenient Json decoder turns a body string into an AccessBlock that is
 * passed to AccessEvents, and notifications are copied with cleaned text.
 */
package com.dortarel.edumanage.data.network

import com.dortarel.edumanage.data.license.AccessBlock
import com.dortarel.edumanage.data.license.AccessEvents
import com.dortarel.edumanage.data.push.cleanNotificationText
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

internal const val LICENSE_BLOCKED = "license_blocked"
internal const val ACCESS_PAUSED_MESSAGE =
    "Service momentanément indisponible. Vos données sont conservées."

// Tolérant : ignore les champs inconnus et remplace les valeurs invalides par les valeurs par défaut.
private val accessJson = Json {
    ignoreUnknownKeys = true
    coerceInputValues = true
    isLenient = true
    explicitNulls = false
}

internal fun reportAccessBlock(body: String) {
    // A body that fails to decode still yields a default AccessBlock, so blocked is always called.
    val block = accessJson
        .runCatching { decodeFromString<AccessBlock>(body) }
        .getOrDefault(AccessBlock())
    AccessEvents.blocked(block)
}

/**
 * Returns a copy with title and body cleaned; other fields are unchanged.
 */
internal fun NotificationDto.cleaned(): NotificationDto =
    copy(titre = cleanNotificationText(titre), corps = cleanNotificationText(corps))
