/*
 * Supplies a lifecycle pause-or-dispose result whose callback has an empty body, so pausing or
 * disposing runs no cleanup.
 */
package com.dortarel.edumanage

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class PauseOrDisposeResult(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
    }
}
