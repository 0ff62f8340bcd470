/*
 * Holds one integer counter in a StateFlow that composables collect, so each accepted increment
 * reruns loads keyed on it. Every increment goes through bump's one-second gate, and onBackground
 * and onForeground share a timestamp so that a long enough absence also ends in a gated bump.
 */
package com.dortarel.edumanage.ui.native_

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.datetime.Clock

// =====================================================================
// App-wide refresh bus.
//
// A tiny process-scoped tick. Any app-level signal that something may have
// changed bumps it (debounced); every screen reads it via a composable that
// (re)loads when the key changes. It is also bumped when the app returns
// from a long enough stay in the background.
// =====================================================================

object AppRefresh {
    /**
     * Starts at 0 and grows by one per accepted bump; readers only care that the value changed.
     */
    private val _tick = MutableStateFlow(0)
    val tick: StateFlow<Int> = _tick.asStateFlow()

    /**
     * Starts at zero, so the first bump always passes, because the current epoch time is far more
     * than 1000 ms.
     */
    private var lastBump = 0L
    /**
     * Zero means no background time is recorded; onForeground resets it to zero.
     */
    private var backgroundAt = 0L

    private fun now(): Long = Clock.System.now().toEpochMilliseconds()

    /** Bump the tick if at least one second has passed since the last bump. */
    fun bump() {
        val n = now()
        // Example: a call 400 ms after the last accepted bump returns here and leaves lastBump
        // alone, so the window counts from the last accepted bump, not from the last call.
        if (n - lastBump < 1_000L) return
        lastBump = n
        _tick.value = _tick.value + 1
    }

    /** Record that the app went to background. */
    fun onBackground() {
        backgroundAt = now()
    }

    /**
     * Record that the app returned to foreground — if it was away for at
     * least 15 seconds, refresh.
     */
    fun onForeground() {
        val bg = backgroundAt
        // Cleared before the check, so a second onForeground with no onBackground in between does
        // nothing.
        backgroundAt = 0L
        if (bg <= 0L) return
        val awayMs = now() - bg
        // Example: returning after 20 s passes this check, but bump still drops it if another bump
        // was accepted within the last second.
        if (awayMs >= 15_000L) bump()
    }
}

/** Current app-refresh tick — screens key their loads off this. */
@Composable
fun appRefreshTick(): Int = AppRefresh.tick.collectAsState().value
