/*
 * Minimal string key/value store contract: read, write and delete by key.
 */
package com.dortarel.edumanage.platform

interface PreferenceStorage {
    fun get(key: String): String?
    fun put(key: String, value: String)
    fun remove(key: String)
}
