package com.dortarel.edumanage.security

import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import android.provider.Settings
import com.dortarel.edumanage.platform.AndroidRuntime
import java.io.File

/**
 * Contrôles d'intégrité du téléphone (Android). Purement informatifs (on ne bloque rien) :
 * l'objectif est d'éclairer l'utilisateur sur les risques locaux.
 */
fun deviceSecurityChecks(): List<DeviceCheck> {
    // Without an application context, no check is reported at all.
    val context = AndroidRuntime.appContext ?: return emptyList()

    // 1. Tag de build "test-keys" → ROM non officielle / firmware modifié.
    val unofficialBuild = Build.TAGS?.contains("test-keys") == true

    // 2. Présence d'un binaire su (root). Heuristique simple sur les chemins usuels.
    val rooted = unofficialBuild || listOf(
        "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
        "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
        "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su",
    ).any { runCatching { File(it).exists() }.getOrDefault(false) }

    // 3. Verrou d'écran du téléphone actif (PIN/schéma/biométrique système).
    val deviceSecure = runCatching {
        (context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isDeviceSecure
    }.getOrDefault(true) // en cas d'erreur, ne signale pas à tort

    // 4. Débogage USB : option adb_enabled active.
    val adbEnabled = runCatching {
        // A missing setting reads as 0, which counts as disabled. Any read error also counts as
        // disabled.
        Settings.Global.getInt(context.contentResolver, Settings.Global.ADB_ENABLED, 0) == 1
    }.getOrDefault(false)

    // Each entry pairs a check with advice to show when ok is false. The rooted result also covers
    // test-keys builds, because each su path is probed in its own runCatching and an error there
    // counts as absent.
    return listOf(
        DeviceCheck(
            title = "Téléphone non modifié (non rooté)",
            ok = !rooted,
            advice = "Ce téléphone semble rooté : d'autres applications peuvent lire vos " +
                "données. Évitez d'y consulter des informations sensibles.",
        ),
        DeviceCheck(
            title = "Verrouillage d'écran du téléphone",
            ok = deviceSecure,
            advice = "Activez un code, un schéma ou l'empreinte dans les réglages du " +
                "téléphone.",
        ),
        DeviceCheck(
            title = "Débogage USB désactivé",
            ok = !adbEnabled,
            advice = "Le débogage USB est actif : désactivez-le dans les options pour les " +
                "développeurs si vous ne l'utilisez pas.",
        ),
    )
}
