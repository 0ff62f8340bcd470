package com.dortarel.edumanage.data.network

import kotlinx.serialization.json.Json

/**
 * Unknown keys are skipped, unusable values take field defaults, and null fields are left out when
 * encoding.
 */
internal val gbJson = Json {
    ignoreUnknownKeys = true
    coerceInputValues = true
    explicitNulls = false
}
