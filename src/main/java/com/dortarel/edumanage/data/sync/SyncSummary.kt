package com.dortarel.edumanage.data.sync

/** Résultat d'une passe de sync : nb poussés / tirés + encore en file. */
data class SyncSummary(val pushed: Int, val pulled: Int, val pending: Long)
