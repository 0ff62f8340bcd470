package com.dortarel.edumanage.platform

// Empreinte d'appareil: hachage de la combinaison du fabricant, du modèle,
// de l'appareil et de ANDROID_ID, préfixé par "AND-".
fun deviceFingerprint(): String {
    val ctx = AndroidRuntime.appContext
    // Without a context or ANDROID_ID this is empty, and only the build fields vary.
    val androidId = ctx?.let {
        android.provider.Settings.Secure.getString(it.contentResolver, android.provider.Settings.Secure.ANDROID_ID)
    } ?: ""
    val raw = listOf(android.os.Build.MANUFACTURER, android.os.Build.MODEL, android.os.Build.DEVICE, androidId)
        .joinToString("|")
    // toUInt keeps the hex unsigned, e.g. a hash of -1 gives "AND-FFFFFFFF".
    return "AND-" + raw.hashCode().toUInt().toString(16).uppercase()
}

fun platformName(): String = "android-${android.os.Build.VERSION.SDK_INT}"
