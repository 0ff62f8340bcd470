package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/** Dernière version de l'application publiée par l'école (mise à jour OTA). */
@Serializable
data class AppVersionInfo(
    val versionCode: Long = 0L,
    val versionName: String = "",
    val apkUrl: String = "",
    val sha256: String = "",
    val fileSize: Long = 0L,
    val changelog: String = "",
    val isForced: Boolean = false,
    val minSupportedCode: Long = 0L,
)
