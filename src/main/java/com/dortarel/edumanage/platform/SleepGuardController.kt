package com.dortarel.edumanage.platform

import android.content.Intent
import androidx.core.content.ContextCompat

/** Démarre et arrête SleepGuardService (notifications en temps réel, écran éteint). */
class SleepGuardController {
    private fun service(): Intent? = AndroidRuntime.appContext?.let {
        Intent().setClassName(it, "com.dortarel.edumanage.platform.SleepGuardService")
    }

    fun start() {
        val ctx = AndroidRuntime.appContext ?: return
        service()?.let { ContextCompat.startForegroundService(ctx, it) }
    }

    fun stop() {
        val ctx = AndroidRuntime.appContext ?: return
        service()?.let(ctx::stopService)
    }

    fun enable() = start()

    fun disable() = stop()
}
