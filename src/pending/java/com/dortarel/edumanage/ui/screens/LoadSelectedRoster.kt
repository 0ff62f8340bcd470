/*
 * Loads the student roster for the selected class by passing that class's code, the API client,
 * the repository and the school year to rosterFor; a null result becomes an empty list.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.repository.ClassOption
import com.dortarel.edumanage.data.repository.DataRepository
import com.dortarel.edumanage.data.repository.Student

private suspend fun loadSelectedRoster(
    selectedClass: MutableState<ClassOption?>,
    api: EduApiClient,
    repo: DataRepository,
    schoolYear: MutableState<String>,
): List<Student> {
    // With no class selected this returns an empty list and never calls rosterFor.
    val selected = selectedClass.value ?: return emptyList()
    return rosterFor(api, repo, schoolYear, selected.code).orEmpty()
}
