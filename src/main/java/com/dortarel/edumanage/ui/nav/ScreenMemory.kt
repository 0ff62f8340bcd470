package com.dortarel.edumanage.ui.nav

import java.util.HashMap

/**
 * Plain in-memory map of the state each screen wants to remember. It lives
 * only for the app session; nothing is written to disk.
 */
object ScreenMemory {
    private val store = HashMap<String, Any?>()

    internal fun has(key: String): Boolean = store.containsKey(key)

    internal fun get(key: String): Any? = store[key]

    internal fun put(key: String, value: Any?) {
        store[key] = value
    }

    /** Drop every remembered key belonging to [scope]. */
    fun forget(scope: String) {
        store.keys.removeAll { it.startsWith("$scope::") }
    }

    fun reset() = store.clear()
}
