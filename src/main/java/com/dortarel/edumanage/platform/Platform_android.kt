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

/** Version installée de l'app (versionName du paquet), vide si illisible. */
fun appVersionName(): String = runCatching {
    val ctx = AndroidRuntime.appContext!!
    ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
}.getOrNull().orEmpty()

/** Code de version installé (versionCode long du paquet), 0 si illisible. */
fun appVersionCode(): Long = runCatching {
    val ctx = AndroidRuntime.appContext!!
    androidx.core.content.pm.PackageInfoCompat.getLongVersionCode(ctx.packageManager.getPackageInfo(ctx.packageName, 0))
}.getOrDefault(0L)

/** Le réseau actif n'est pas facturé au volume (Wi-Fi, Ethernet) ; faux sans réseau. */
fun isUnmeteredNetwork(): Boolean {
    val cm = AndroidRuntime.appContext?.getSystemService(android.net.ConnectivityManager::class.java) ?: return false
    val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
    return caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
}
