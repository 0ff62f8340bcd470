/*
 * Supplies the pause-or-dispose result for a resume/pause lifecycle effect; its callback only
 * casts the held scope to LifecycleOwner, so no cleanup runs.
 */
package com.dortarel.edumanage.ui.screens

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class LoginPauseOrDisposeResult(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // Aucun effet à la pause ou à la libération.
        scope as LifecycleOwner
    }
}
