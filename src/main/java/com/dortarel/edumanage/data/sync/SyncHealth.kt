package com.dortarel.edumanage.data.sync

/**
 * État de santé du rejeu de la file SyncOutbox.
 */
data class SyncHealth(
    val online: Boolean = true,
    val attempt: Int = 0,
    /** Instant (ms epoch) de la prochaine tentative, ou null. */
    val nextRetryAt: Long? = null,
    val lastFailure: String? = null,
    /** Instant (ms epoch) de la dernière émission d'un lot, ou null. */
    val lastSentAt: Long? = null,
)
