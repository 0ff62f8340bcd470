/*
 * Holds the observable sync state; revision bumps let screens reload, while running, pushing,
 * context and batchSize describe the sync in progress.
 */
package com.dortarel.edumanage.data.sync

/**
 * The defaults describe an idle state with no history.
 */
data class SyncState(
    val running: Boolean = false,
    // true pendant l'envoi de la file
    val pushing: Boolean = false,
    val lastSummary: SyncSummary? = null,
    // Révision des données locales, pour que les écrans observateurs se rechargent.
    val revision: Long = 0,
    val error: String? = null,
    // Horodatage (ms) du dernier sync réussi.
    val lastSuccessAt: Long? = null,
    // Libellé de la synchro en cours (« Chargement des élèves… »).
    val context: String? = null,
    // Nombre d'entités de la synchro en cours.
    val batchSize: Int = 0,
)
