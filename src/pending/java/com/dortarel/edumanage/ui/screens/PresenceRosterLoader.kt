/*
 * Loads the students of the selected class through rosterFor, passing the API, the repository and
 * the year state along unchanged.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.repository.ClassOption
import com.dortarel.edumanage.data.repository.DataRepository
import com.dortarel.edumanage.data.repository.Student

// Liste des élèves de la classe sélectionnée (vide si aucune classe).
private suspend fun loadPresenceRoster(
    api: EduApiClient,
    repo: DataRepository,
    year: MutableState<String>,
    selectedClass: MutableState<ClassOption?>,
): List<Student> {
    // With no class selected, an empty list is returned without calling rosterFor.
    val classCode = selectedClass.value?.code ?: return emptyList()
    return rosterFor(api, repo, year, classCode)
}
