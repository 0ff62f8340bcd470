package com.dortarel.edumanage.ui.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

/**
 * Identifies the screen a [rememberScreenState] call belongs to; every key is
 * prefixed with it. Empty outside a provided scope.
 */
val LocalScreenScope = compositionLocalOf { "" }

/**
 * Drop-in replacement for Compose's [remember] that also shares the value with
 * [ScreenMemory] for the whole app session, so it survives the screen's
 * composition leaving and re-entering the tree.
 *
 * Usage: `var list by rememberScreenState("invoices") { listOf<Invoice>() }`
 * When no value is cached yet [init] runs and seeds the cache; thereafter the
 * cached value is returned.
 */
@Composable
fun <T> rememberScreenState(key: String, init: () -> T): MutableState<T> {
    val scope = LocalScreenScope.current
    val k = "$scope::$key"
    return androidx.compose.runtime.remember(k) {
        @Suppress("UNCHECKED_CAST")
        val start = if (ScreenMemory.has(k)) ScreenMemory.get(k) as T else init()
        ScreenMemory.put(k, start)
        RememberedState(mutableStateOf(start), k)
    }
}
