package com.dortarel.edumanage.platform

import android.app.Activity
import android.content.Context

/**
 * The process's Android handles for code that has no Context of its own: the application context,
 * set by EduManageApp, and the activity in the foreground, set and cleared by MainActivity.
 */
object AndroidRuntime {
    @Volatile var appContext: Context? = null
        private set
    @Volatile var currentActivity: Activity? = null

    fun setAppContext(context: Context) {
        appContext = context.applicationContext
    }
}
