/*
 * Renews one library loan through the API and writes the outcome text into the caller's message
 * state.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.runtime.MutableState

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.LibraryLoan

private suspend fun renewLoan(
    api: EduApiClient,
    loan: LibraryLoan,
    msg: MutableState<String>,
) {
    val r = api.libraryRenew(loan.explId).getOrNull()
    msg.value = when {
        // A failed call or ok false shows the server message unless it is blank, and otherwise the
        // fixed fallback.
        r == null || !r.ok -> r?.msg?.ifBlank { null } ?: "Échec."
        else -> "Renouvelé jusqu'au ${r.retour}."
    }
}
