/*
 * Serializable preview pairing a plan and period with a fingerprint; every field has a default.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable data class GbPreview(val plan: GbPlan = GbPlan(), val period: GbPeriod = GbPeriod(),
    val fingerprint: String = "")
