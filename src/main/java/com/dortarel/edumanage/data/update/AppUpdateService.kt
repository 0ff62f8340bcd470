/*
 * Decides whether a newer app build should be offered, downloads it once, and stores the
 * downloaded file's path, version code and name in preferences so that later calls can find it.
 * check() compares the backend's latest version with the installed code and the snooze setting.
 * download() runs under a mutex and records its result. ready() reads that record and discards it
 * once it is no longer newer or the file is gone. runAutomatic() chains these steps for a
 * background pass, and installReady() hands a still-valid file to the installer.
 */
package com.dortarel.edumanage.data.update

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.platform.AppUpdateInstaller
import com.dortarel.edumanage.platform.UpdateDownloadResult
import com.dortarel.edumanage.platform.appVersionCode
import com.dortarel.edumanage.platform.isUnmeteredNetwork
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owns the whole auto-update state machine. The UI only observes: check -> ready ->
 * install. Downloading and installing are delegated to [AppUpdateInstaller] per platform.
 */
class AppUpdateService(
    private val api: EduApiClient,
    private val prefs: AppPreferences,
    private val installer: AppUpdateInstaller,
) {
    // Only one download at a time: concurrent callers wait here, then find the
    // finished file under ready() and return it instead of downloading twice.
    private val downloadLock = Mutex()
    /**
     * Ask the backend whether a newer build exists. Returns null when up to date, backend
     * unreachable, or the user already dismissed this version (flexible updates only). With
     * failOnError, an unreachable backend throws instead.
     */
    suspend fun check(ignoreSnooze: Boolean = false, failOnError: Boolean = false): AppUpdateInfo? {
        val current = appVersionCode()
        if (current <= 0L) return null
        val latest = api.latestAppVersion().let { if (failOnError) it.getOrThrow() else it.getOrNull() } ?: return null
        // An empty apkUrl means there is nothing to download, so it counts as no update.
        if (latest.versionCode <= current || latest.apkUrl.isBlank()) return null
        // Example: installed 40 with minSupportedCode 42 is forced even when isForced is false.
        val forced = latest.isForced || current < latest.minSupportedCode
        // Example: dismissed 50 hides latest 50 but not 51. Forced updates ignore the snooze.
        if (!forced && !ignoreSnooze && prefs.dismissedUpdateCode >= latest.versionCode) return null
        return AppUpdateInfo(remote = latest, currentCode = current, forced = forced)
    }

    suspend fun checkForUpdate(): AppUpdateInfo? = check()

    /** "Later" — hide the prompt until a NEWER version is published. */
    fun snooze(versionCode: Long) {
        prefs.dismissedUpdateCode = versionCode
    }

    /** A downloaded APK that is still newer than what is installed and still on disk. */
    fun ready(): ReadyUpdate? {
        val path = prefs.readyUpdatePath
        val code = prefs.readyUpdateCode
        if (path.isNullOrBlank() || code <= appVersionCode() || !installer.fileExists(path)) {
            // Clears only when something is stored, so an empty state causes no writes.
            if (path != null || code != 0L) clearReady()
            return null
        }
        return ReadyUpdate(code, prefs.readyUpdateName.orEmpty(), path)
    }

    fun readyUpdate(): ReadyUpdate? = ready()

    private fun clearReady() {
        // Deletes the file before the path is nulled, since afterwards it could no longer be
        // found.
        prefs.readyUpdatePath?.let(installer::deleteFile)
        prefs.readyUpdatePath = null
        prefs.readyUpdateCode = 0L
        prefs.readyUpdateName = null
    }

    /** Whether a background download is allowed right now, per auto-update settings. */
    fun mayDownloadNow(info: AppUpdateInfo): Boolean =
        info.forced || (prefs.autoUpdate && (prefs.autoUpdateMobileData || isUnmeteredNetwork()))

    /**
     * Download + verify (sha256) and remember the result. Serialized and idempotent:
     * a ready file of the same or a newer version is reused, and concurrent callers
     * never launch two downloads of the same APK at once.
     */
    suspend fun download(
        info: AppUpdateInfo,
        onProgress: (Float) -> Unit = {},
    ): Result<ReadyUpdate> = downloadLock.withLock {
        // A waiting call finds what the previous holder stored. Example: a ready 51 satisfies a
        // request for 50 without downloading.
        ready()?.takeIf { it.versionCode >= info.remote.versionCode }?.let { return Result.success(it) }
        when (val outcome = installer.download(info.remote.apkUrl, info.remote.sha256, onProgress)) {
            is UpdateDownloadResult.Ready -> {
                // Recorded only after a verified download, so ready() never sees a partial file.
                prefs.readyUpdatePath = outcome.path
                prefs.readyUpdateCode = info.remote.versionCode
                prefs.readyUpdateName = info.remote.versionName
                Result.success(ReadyUpdate(info.remote.versionCode, info.remote.versionName, outcome.path))
            }
            is UpdateDownloadResult.Failed -> Result.failure(IllegalStateException(outcome.reason))
        }
    }

    /**
     * Background pass: check, and if installing silently is already possible while the
     * app is not visible, do it right away. Otherwise return the ready update so the UI
     * can surface an install prompt.
     */
    suspend fun runAutomatic(): ReadyUpdate? {
        if (!prefs.autoUpdate) return ready()
        // A failed check falls back to any file already downloaded. The snooze is ignored so a
        // dismissed version is still fetched in the background.
        val info = runCatching { check(ignoreSnooze = true) }.getOrNull()
            ?: return ready()
        if (!mayDownloadNow(info)) return ready()
        // A failed download returns null even if an older ready file exists.
        val update = download(info).getOrNull() ?: return null
        if (installer.canInstallSilently() && !installer.isAppVisible()) {
            installer.install(update.path)
            // Null here tells the caller that no prompt is needed because the install has started.
            return null
        }
        return update
    }

    /** Remember that the app should be relaunched after the update. */
    fun markRelaunch() {
        prefs.relaunchAfterUpdate = true
    }

    /** Installs the ready update, if any. Returns true if an install was started. */
    fun installReady(): Boolean {
        // Going through ready() means stale or outdated files are cleared instead of installed.
        val update = ready() ?: return false
        installer.install(update.path)
        return true
    }
}
