/*
 * Returns one loan through the API, then updates the caller's loan list and message states.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.runtime.MutableState

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.LibraryLoan

private suspend fun returnLoan(
    api: EduApiClient,
    loan: LibraryLoan,
    loans: MutableState<List<LibraryLoan>>,
    msg: MutableState<String>,
) {
    val r = api.libraryReturn(loan.explId).getOrNull()
    if (r != null && r.ok) {
        // Drops every entry with this explId, so duplicates go too; a failed return leaves the
        // list unchanged.
        loans.value = loans.value.filter { it.explId != loan.explId }
        msg.value = "Retour enregistré."
    } else {
        msg.value = r?.msg?.ifBlank { null } ?: "Échec du retour."
    }
}
