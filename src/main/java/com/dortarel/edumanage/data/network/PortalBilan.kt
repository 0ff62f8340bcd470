package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Bilan of one period: conduct and report-card appreciation, each absent when null.
 */
@Serializable
data class PortalBilan(
    val conduite: PortalConduite? = null,
    val appreciation: PortalAppreciation? = null,
)
