/*
 * Runs one library reservation and reports the result to the caller through a message callback and
 * two shared Compose counters.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.runtime.MutableIntState
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.LibBook
import com.dortarel.edumanage.data.network.portalLibraryReserve
import com.dortarel.edumanage.data.network.userFacingMessage

/**
 * Réserve le livre via [portalLibraryReserve]. En cas de succès, notifie le parent et incrémente
 * [reloadCount] pour relancer le chargement du catalogue ; en cas d’échec, transmet le message d’erreur.
 * [busy] est remis à 0 à la fin.
 */
suspend fun reserveLibraryBook(
    api: EduApiClient,
    book: LibBook,
    child: String,
    isStaff: Boolean,
    onReserved: (message: String, isError: Boolean) -> Unit,
    reloadCount: MutableIntState,
    busy: MutableIntState,
) {
    // The call returns a Result, so exactly one of the success branch and the failure branch below
    // runs.
    val r = api.portalLibraryReserve(book.noticeId, child, isStaff)
    if (r.isSuccess) {
        val act = r.getOrNull()
        // A null result or a blank server message falls back to the default confirmation text.
        onReserved(
            act?.message?.takeIf { it.isNotBlank() } ?: "Réservation enregistrée.",
            false,
        )
        // The counter changes only after a successful reservation, for example from 3 to 4.
        reloadCount.intValue++
    }
    r.exceptionOrNull()?.let { onReserved(it.userFacingMessage(), true) }
    // This runs after either branch, so the busy flag is cleared on failure as well as on success.
    busy.intValue = 0
}
