/*
 * Saves a new incident, requests a sync limited to "discipline", then refreshes shared UI state:
 * the list is reloaded from the repository, the creating flag cleared and a confirmation message
 * set.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.repository.DataRepository
import com.dortarel.edumanage.data.repository.Incident
import com.dortarel.edumanage.data.sync.SyncEngine

internal suspend fun submitIncident(repo: DataRepository, matricule: String, classe: String, type: String, gravite: Int, description: String, date: String, sync: SyncEngine, incidentsState: MutableState<List<Incident>>, creatingState: MutableState<Boolean>, messageState: MutableState<String>) {
    repo.saveIncident(matricule, classe, type, gravite, description, date)
    // The reload comes after this call, so the list is read only once the sync returns.
    sync.sync(listOf("discipline"))
    (incidentsState).value = repo.incidents()
    (creatingState).value = false
    (messageState).value = "Incident enregistré et transmis à l'administration."
}
