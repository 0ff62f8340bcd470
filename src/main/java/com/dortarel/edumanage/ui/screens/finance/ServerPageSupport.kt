package com.dortarel.edumanage.ui.screens.finance

import com.dortarel.edumanage.data.network.ApiHttpException
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.finPage
import com.dortarel.edumanage.data.prefs.AppPreferences
import kotlinx.datetime.Clock

/**
 * Remembers which server page modules do not support native pages, per API root.
 *
 * Entries are stored in the preferences as `prefix@apiRoot#timestamp` joined by `|`.
 * One probe per module (with `__verification__`) decides, and a verdict is only
 * trusted for [RECHECK_MS].
 */
object ServerPageSupport {

    /** Six hours; an "unsupported" verdict older than this is ignored. */
    private const val RECHECK_MS = 6 * 60 * 60 * 1_000L

    var lastEntryUrl: String = ""

    private fun key(prefix: String, apiRoot: String): String = "$prefix@$apiRoot"

    private fun now(): Long = Clock.System.now().toEpochMilliseconds()

    private fun entries(prefs: AppPreferences): Map<String, Long> {
        val raw = prefs.nativePagesUnsupported ?: ""
        return raw.split('|').mapNotNull {
            // Split on the last '#', since the timestamp never contains one. Items without '#' or
            // with a non-numeric timestamp are dropped, so an empty preference yields an empty
            // map.
            val hashIdx = it.lastIndexOf('#')
            if (hashIdx < 0) return@mapNotNull null
            val k = it.substring(0, hashIdx)
            val ms = it.substring(hashIdx + 1).toLongOrNull() ?: return@mapNotNull null
            // If a key appears twice, toMap keeps the later timestamp.
            k to ms
        }.toMap()
    }

    fun isUnsupported(prefs: AppPreferences, prefix: String, apiRoot: String): Boolean {
        // A blank root is never recorded, so it is never reported unsupported.
        if (apiRoot.isBlank()) return false
        val v = entries(prefs)[key(prefix, apiRoot)] ?: return false
        // Example: marked 7 h ago gives 25,200,000 ms ≥ 21,600,000, so false. The stale entry
        // stays stored until the next markUnsupported prunes it.
        return now() - v < RECHECK_MS
    }

    fun markUnsupported(prefs: AppPreferences, prefix: String, apiRoot: String) {
        if (apiRoot.isBlank()) return
        val updated = entries(prefs).toMutableMap()
        // Drop expired entries before recording this one.
        updated.entries.removeAll { now() - it.value >= RECHECK_MS }
        updated[key(prefix, apiRoot)] = now()
        prefs.nativePagesUnsupported =
            updated.entries.joinToString("|") { "${it.key}#${it.value}" }
    }

    fun markSupported(prefs: AppPreferences, prefix: String, apiRoot: String) {
        if (apiRoot.isBlank()) return
        val updated = entries(prefs).toMutableMap()
        // Preferences are rewritten only when an entry was actually removed.
        if (updated.remove(key(prefix, apiRoot)) != null) {
            prefs.nativePagesUnsupported =
                updated.entries.joinToString("|") { "${it.key}#${it.value}" }
        }
    }

    /**
     * Probes every server page module with `__verification__`. A success, or an HTTP
     * error other than a 404 without error code, marks the module supported; a 404
     * without error code marks it unsupported; other failures change nothing.
     */
    suspend fun probe(api: EduApiClient, prefs: AppPreferences) {
        val root = api.apiRoot()
        if (root.isBlank()) return
        SERVER_PAGE_MODULES.forEach { module ->
            val outcome = api.finPage(
                "__verification__",
                emptyMap(),
                module.apiBase,
            )
            outcome.onSuccess {
                markSupported(prefs, module.prefix, root)
            }.onFailure { err ->
                val http = err as? ApiHttpException ?: return@onFailure
                when {
                    // Only a 404 with no error code means unsupported. A 404 carrying an error
                    // code counts as the module answering.
                    http.statusCode == 404 && http.errorCode.isBlank() ->
                        markUnsupported(prefs, module.prefix, root)
                    else ->
                        markSupported(prefs, module.prefix, root)
                }
            }
        }
    }

    /**
     * Module prefix for a label of the form `prefix:...`, or null if none of the
     * registered modules owns it.
     */
    fun prefixOf(label: String): String? =
        SERVER_PAGE_MODULES.firstOrNull { label.startsWith("${it.prefix}:") }?.prefix
}
