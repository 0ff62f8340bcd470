/*
 * Serializable body holding a single license key, sent as license_key.
 */
package com.dortarel.edumanage.data.license

import kotlinx.serialization.Serializable

@Serializable
data class StatusRequest(val license_key: String)
