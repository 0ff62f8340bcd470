/*
 * Downloads an update APK into a private cache folder, retrying and resuming after interruptions,
 * and checks it against an optional SHA-256 and the installed app's signing certificates. It then
 * installs the APK through a PackageInstaller session, or falls back to an ACTION_VIEW intent
 * served by FileProvider. Call download first; install takes the path carried by Ready. Every
 * method reads the application context from AndroidRuntime on each call and returns quietly, or
 * reports failure, when it is null.
 */
package com.dortarel.edumanage.platform

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class AppUpdateInstaller {
    /**
     * A getter rather than a stored value, so the context is read again on every call and may be
     * null if the runtime has not been set up.
     */
    private val ctx get() = AndroidRuntime.appContext

    fun canInstall(): Boolean {
        val c = ctx ?: return false
        // True only once the user has allowed this app to install packages; both
        // canInstallSilently and the settings shortcut depend on this state.
        return c.packageManager.canRequestPackageInstalls()
    }

    fun openInstallPermissionSettings() {
        val c = ctx ?: return
        runCatching {
            // Starts from the current activity when one exists, otherwise from the application
            // context, which is why NEW_TASK is added; any launch failure is swallowed.
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${c.packageName}"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            (AndroidRuntime.currentActivity ?: c).startActivity(intent)
        }
    }

    suspend fun download(
        url: String,
        expectedSha256: String,
        onProgress: (Float) -> Unit,
    ): UpdateDownloadResult = withContext(Dispatchers.IO) {
        val c = ctx ?: return@withContext UpdateDownloadResult.Failed("Contexte application indisponible.")
        val dir = File(c.cacheDir, "updates").apply { mkdirs() }
        // Le fichier partiel est nommé d'après le SHA attendu, ou l'URL à défaut.
        val updateId = (expectedSha256.ifBlank { url }).hashCode().toUInt().toString(16)
        val partial = File(dir, "update-$updateId.part")
        // Nettoyage du dossier privé : seul le fichier partiel en cours est conservé.
        dir.listFiles()?.forEach { if (it.name != partial.name) runCatching { it.delete() } }

        var total = -1L
        var lastError = ""
        var completed = false
        // Twelve attempts at most. Only a completed download or a 416 response breaks out early;
        // other failures fall through to the delay.
        for (attempt in 0 until 12) {
            var conn: HttpURLConnection? = null
            try {
                // Recomputed on each attempt from the file on disk, so bytes written during a
                // failed attempt are kept and requested again with Range.
                var written = if (partial.exists()) partial.length() else 0L
                conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 25_000
                    readTimeout = 60_000
                    requestMethod = "GET"
                    instanceFollowRedirects = true
                    // Octets déjà obtenus : une nouvelle tentative ne repart pas de zéro.
                    if (written > 0) setRequestProperty("Range", "bytes=$written-")
                }
                conn.connect()
                val code = conn.responseCode
                // A 206 with existing bytes appends to the file. A 416 ends the loop. Any 4xx
                // returns Failed with no retry. A 5xx or other non-2xx throws, so it is caught and
                // retried. A plain 2xx starts again from zero.
                val resumed = when {
                    code == HttpURLConnection.HTTP_PARTIAL && written > 0 -> true
                    // Range hors limites : le fichier est considéré comme déjà complet.
                    code == 416 && written > 0 -> {
                        completed = true
                        break
                    }
                    code !in 200..299 -> {
                        val message = "Le serveur des mises à jour a refusé le téléchargement (code $code)."
                        if (code in 400..499) return@withContext UpdateDownloadResult.Failed(message)
                        throw IOException(message)
                    }
                    else -> false
                }
                // A 200 answer to a Range request carries the whole file, so the old bytes must go
                // or the output would be duplicated.
                if (!resumed && partial.exists()) partial.delete()
                if (!resumed) written = 0L
                // For a 206 this is only the remaining length, hence the addition. When it is
                // unknown (-1), total keeps its value from an earlier attempt.
                val remaining = conn.contentLengthLong
                if (remaining > 0) total = written + remaining
                conn.inputStream.use { input ->
                    FileOutputStream(partial, resumed).use { output ->
                        val buffer = ByteArray(64 * 1024)
                        var read: Int
                        while (input.read(buffer).also { read = it } >= 0) {
                            output.write(buffer, 0, read)
                            written += read
                            // Capped below 1 until verification finishes. With 5 MB written of 10
                            // MB, the progress is 0.5.
                            if (total > 0) onProgress((written.toFloat() / total).coerceIn(0f, 0.995f))
                        }
                    }
                }
                // The stream ended before the expected length, so the loop delays and tries again
                // from the new partial size.
                if (total > 0 && partial.length() < total) {
                    lastError = "Téléchargement interrompu."
                } else {
                    completed = true
                    break
                }
            } catch (e: Throwable) {
                // Cancellation is rethrown so the coroutine can stop; every other error only
                // records a message for the final result.
                if (e is CancellationException) throw e
                lastError = when (e) {
                    is SocketTimeoutException -> "La connexion est trop lente ou s'est interrompue."
                    is UnknownHostException -> "Pas de connexion Internet."
                    is IOException -> "La connexion a été coupée pendant le téléchargement."
                    else -> e.message ?: "Échec du téléchargement."
                }
            } finally {
                runCatching { conn?.disconnect() }
            }
            // Backoff grows by 2 s per attempt: 2 s after the first attempt, 4 s after the second,
            // and it is capped at 20 s from the tenth attempt on.
            delay(min(20_000L, 2_000L * (attempt + 1)))
        }
        // The partial file is not deleted here, so pressing retry later resumes from where it
        // stopped.
        if (!completed || !partial.exists() || (total > 0 && partial.length() < total)) {
            return@withContext UpdateDownloadResult.Failed(
                "$lastError La partie déjà téléchargée est conservée : appuyez sur « Réessayer » pour reprendre.".trim(),
            )
        }
        onProgress(1f)
        val apk = File(dir, "update-$updateId.apk")
        try {
            // A blank expected hash skips the integrity check; the signature check below still
            // runs.
            if (expectedSha256.isNotBlank()) {
                val digest = MessageDigest.getInstance("SHA-256")
                partial.inputStream().use { input ->
                    val buffer = ByteArray(64 * 1024)
                    var read: Int
                    while (input.read(buffer).also { read = it } >= 0) digest.update(buffer, 0, read)
                }
                // Lowercase hex; the comparison trims the expected value and ignores case, so an
                // uppercase hash also matches.
                val actual = digest.digest().joinToString("") { "%02x".format(it) }
                if (!actual.equals(expectedSha256.trim(), ignoreCase = true)) {
                    partial.delete()
                    return@withContext UpdateDownloadResult.Failed(
                        "Le fichier reçu est incomplet ou altéré : il a été supprimé. Réessayez.",
                    )
                }
            }
            if (apk.exists()) apk.delete()
            if (!partial.renameTo(apk)) {
                // Si le renommage échoue, copie puis suppression du fichier partiel.
                partial.copyTo(apk, overwrite = true)
                partial.delete()
            }
            // Contrôle final : même certificat que l'application installée.
            if (!signatureMatches(c, apk)) {
                apk.delete()
                return@withContext UpdateDownloadResult.Failed(
                    "Signature de l'APK non reconnue. Installation bloquée par sécurité.",
                )
            }
            UpdateDownloadResult.Ready(apk.absolutePath)
        } catch (e: Throwable) {
            runCatching { apk.delete() }
            UpdateDownloadResult.Failed("Vérification de la mise à jour impossible. Réessayez.")
        }
    }

    fun install(path: String) {
        val c = ctx ?: return
        val apk = File(path)
        if (!apk.exists()) return
        // A session that throws is logged and falls back to the ACTION_VIEW intent. A true result
        // only means the commit was sent; the outcome arrives later as a broadcast to
        // UpdateInstallReceiver.
        if (runCatching { installWithSession(c, apk) }
                .onFailure { Log.w("EduManage", "PackageInstaller session failed", it) }
                .getOrDefault(false)) return
        legacyInstall(c, apk)
    }

    private fun installWithSession(c: Context, apk: File): Boolean {
        val installer = c.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(c.packageName)
            setSize(apk.length())
            setInstallReason(PackageManager.INSTALL_REASON_USER)
            // Android 12+ : demande une installation sans confirmation lorsque c'est permis.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
            // Android 14+ : demande la propriété des mises à jour, sans bloquer en cas d'échec.
            if (Build.VERSION.SDK_INT >= 34) runCatching { setRequestUpdateOwnership(true) }
        }
        // The session id is also used as the PendingIntent request code, so each session gets its
        // own PendingIntent rather than reusing an earlier one.
        val sessionId = installer.createSession(params)
        try {
            installer.openSession(sessionId).use { session ->
                session.openWrite("edumanage.apk", 0, apk.length()).use { output ->
                    apk.inputStream().use { input -> input.copyTo(output) }
                    // Flushes the written bytes to storage before commit reads them.
                    session.fsync(output)
                }
                val intent = Intent(c, UpdateInstallReceiver::class.java)
                    .setAction("com.dortarel.edumanage.UPDATE_INSTALL_STATUS")
                val pending = PendingIntent.getBroadcast(
                    c,
                    sessionId,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= 31) {
                        PendingIntent.FLAG_MUTABLE
                    } else {
                        0
                    },
                )
                session.commit(pending.intentSender)
            }
        } catch (e: Throwable) {
            runCatching { installer.abandonSession(sessionId) }
            throw e
        }
        return true
    }

    private fun legacyInstall(c: Context, apk: File) {
        // The authority is the package name plus ".fileprovider", and getUriForFile throws if no
        // provider covers this file.
        val uri = FileProvider.getUriForFile(c, c.packageName + ".fileprovider", apk)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // Lets the installer app read the content URI it is handed.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        runCatching { (AndroidRuntime.currentActivity ?: c).startActivity(intent) }
    }

    fun canInstallSilently(): Boolean {
        val c = ctx ?: return false
        // On older releases, or without install permission, a silent install is never reported as
        // possible.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !canInstall()) return false
        // Possible seulement si l'application est elle-même son propre installeur.
        val installer = runCatching { c.packageManager.getInstallSourceInfo(c.packageName).installingPackageName }.getOrNull()
        return installer == c.packageName
    }

    /**
     * Treated as visible whenever AndroidRuntime holds a current activity.
     */
    fun isAppVisible(): Boolean = AndroidRuntime.currentActivity != null

    /**
     * False for directories as well as for missing paths.
     */
    fun fileExists(path: String): Boolean = File(path).isFile

    fun deleteFile(path: String) {
        runCatching { File(path).delete() }
    }

    @Suppress("DEPRECATION")
    private fun signatureMatches(c: Context, apk: File): Boolean = runCatching {
        val manager = c.packageManager
        // Both branches require the same package name, a non-empty installed set and exactly equal
        // certificate sets; any exception yields false.
        val downloaded = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val archive = manager.getPackageArchiveInfo(apk.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
            val samePackage = archive?.packageName == c.packageName
            val installedSet = manager.getPackageInfo(c.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                .signingInfo?.let(::certSet).orEmpty()
            val downloadedSet = archive?.signingInfo?.let(::certSet).orEmpty()
            samePackage && installedSet.isNotEmpty() && installedSet == downloadedSet
        } else {
            val archive = manager.getPackageArchiveInfo(apk.absolutePath, PackageManager.GET_SIGNATURES)
            val samePackage = archive?.packageName == c.packageName
            val installed = manager.getPackageInfo(c.packageName, PackageManager.GET_SIGNATURES)
                .signatures?.map { it.toCharsString() }?.toSet().orEmpty()
            val candidates = archive?.signatures?.map { it.toCharsString() }?.toSet().orEmpty()
            samePackage && installed.isNotEmpty() && installed == candidates
        }
        downloaded
    }.getOrDefault(false)

    @RequiresApi(28)
    @Suppress("DEPRECATION")
    private fun certSet(info: SigningInfo): Set<String> {
        // With several signers, the current signers are compared. Otherwise the whole rotation
        // history is compared, so an installed history {A, B} matches only a download whose
        // history is also {A, B}.
        val signers = if (info.hasMultipleSigners()) info.apkContentsSigners else info.signingCertificateHistory
        return signers.orEmpty().map { it.toCharsString() }.toSet()
    }
}
