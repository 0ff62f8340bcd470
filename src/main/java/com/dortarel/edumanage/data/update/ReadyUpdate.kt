package com.dortarel.edumanage.data.update

/** A downloaded, version-checked APK waiting to be installed. */
data class ReadyUpdate(val versionCode: Long, val versionName: String, val path: String)
