package com.dortarel.edumanage

import com.dortarel.edumanage.data.network.SaisieNotesRepository

/**
 * Déclenche la synchronisation hors-ligne des saisies de notes. Tout est avalé : aucune saisie
 * ne perturbe le démarrage.
 */
internal suspend fun syncSaisieNotes(repository: SaisieNotesRepository) {
    // Any exception from syncAll, including cancellation, is caught and dropped here.
    runCatching { repository.syncAll() }
}
