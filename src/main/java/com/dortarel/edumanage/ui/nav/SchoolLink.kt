package com.dortarel.edumanage.ui.nav

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds a school base URL delivered from a link until it is consumed.
 */
object SchoolLink {
    private val _pending = MutableStateFlow<String?>(null)
    val pending: StateFlow<String?> = _pending.asStateFlow()

    /** Record a delivered link's school URL; anything that is not an
     *  http(s) URL is ignored. */
    fun deliver(schoolUrl: String?) {
        val u = schoolUrl?.trim().orEmpty()
        if (u.startsWith("https://", ignoreCase = true) || u.startsWith("http://", ignoreCase = true)) {
            _pending.value = u
        }
    }

    /** Clear the held link once it has been consumed. */
    fun consume() {
        _pending.value = null
    }

    /**
     * Canonical form of a base URL for comparison: trimmed, lower-cased, the
     * `http(s)://` scheme, query and fragment stripped, and a trailing
     * `/api/v1` removed.
     */
    fun normalize(url: String): String =
        url.trim()
            .lowercase()
            .removePrefix("https://")
            .removePrefix("http://")
            .removePrefix("")
            .substringBefore('?')
            .substringBefore('#')
            .trimEnd(*charArrayOf())
            .removeSuffix("/api/v1")
            .trimEnd(*charArrayOf())

    /** True when two URLs normalize to the same value, or one is a path
     *  below the other. */
    fun matches(site: String, candidate: String): Boolean {
        val a = normalize(site)
        val b = normalize(candidate)
        return a.isNotEmpty() && b.isNotEmpty() &&
            (a == b || a.startsWith("$b/") || b.startsWith("$a/"))
    }
}
