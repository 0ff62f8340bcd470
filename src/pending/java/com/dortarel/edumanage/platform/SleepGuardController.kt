package com.dortarel.edumanage.platform

import android.content.Intent
import androidx.core.content.ContextCompat

/** Démarre et arrête [SleepGuardService] (notifications en temps réel, écran éteint). */
class SleepGuardController {
    fun start() {
        val ctx = AndroidRuntime.appContext ?: return
        if (!SleepGuardService.isRunning) {
            ContextCompat.startForegroundService(ctx, Intent(ctx, SleepGuardService::class.java))
        }
    }

    fun stop() {
        val ctx = AndroidRuntime.appContext ?: return
        ctx.stopService(Intent(ctx, SleepGuardService::class.java))
    }

    fun enable() = start()

    fun disable() = stop()
}
