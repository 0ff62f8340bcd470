/*
 * Kotlinx-serializable crash report body; device defaults to empty, so callers and decoders may
 * omit it.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class CrashReportRequest(
    val screen: String,
    val error: String,
    val trace: String,
    val version: String,
    val device: String = "",
)
