/*
 * Serializable data holding a school id, fingerprint and platform, with schoolId encoded under the
 * key school_id.
 */
package com.dortarel.edumanage.data.license

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only schoolId must be given, because both string fields have defaults.
 */
@Serializable
data class BootstrapRequest(
    @SerialName("school_id") val schoolId: Int,
    val fingerprint: String = "",
    val platform: String = "",
)
