/*
 * Holds a license key, fingerprint and optional domain for serialization.
 */
package com.dortarel.edumanage.data.license

import kotlinx.serialization.Serializable

/**
 * Property names such as license_key are the serialized field names.
 */
@Serializable
data class VerifyRequest(
    val license_key: String,
    val domain: String = "",
    val fingerprint: String,
)
