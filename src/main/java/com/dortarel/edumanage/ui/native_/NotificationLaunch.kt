package com.dortarel.edumanage.ui.native_

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Records a pending request to open the screen for a notification, as a kind plus a
 * record id, in [pending].
 */
object NotificationLaunch {
    /** [kind] is empty when no kind was given. */
    data class Request(val kind: String, val id: Int)

    val pending = MutableStateFlow<Request?>(null)

    fun open(kind: String?, fromId: Int) {
        /**
         * A null kind becomes empty. This replaces any unhandled request, and setting a Request
         * equal to the current one emits nothing.
         */
        pending.value = Request(kind ?: "", fromId)
    }
}
