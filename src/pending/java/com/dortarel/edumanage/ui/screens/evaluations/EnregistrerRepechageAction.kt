/*
 * Saves one student's repechage entries for a class and year, then reports the server's reply. It
 * sends one entry per course in detail, reading the checkbox and percentage maps by that course's
 * idAttrib, along with the trimmed date. On success it calls onSaved and then onBack; on failure
 * it writes the message to error. busy stays true while the call runs.
 */
package com.dortarel.edumanage.ui.screens.evaluations

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.EvalRepechageDetail
import com.dortarel.edumanage.data.network.EvalRepechageEleve
import com.dortarel.edumanage.data.network.EvalRepechageSaisie
import com.dortarel.edumanage.data.network.evalRepechageEnregistrer
import com.dortarel.edumanage.data.network.userFacingMessage

internal suspend fun EnregistrerRepechageAction(
    api: EduApiClient,
    eleve: EvalRepechageEleve,
    classe: String,
    annee: String,
    detail: EvalRepechageDetail,
    busy: MutableState<Boolean>,
    date: MutableState<String>,
    coches: SnapshotStateMap<Int, Boolean>,
    pourc: SnapshotStateMap<Int, String>,
    onSaved: (String) -> Unit,
    onBack: () -> Unit,
    error: MutableState<String?>,
) {
    busy.value = true
    api.evalRepechageEnregistrer(
        eleve.idinscription,
        classe,
        annee,
        date.value.trim(),
        detail.cours.map {
            // A course missing from coches is sent as unchecked, and one missing from pourc sends
            // an empty string; the percentage text is sent as typed, without checks.
            EvalRepechageSaisie(
                it.idAttrib, it.codeCours, it.nomCours,
                coches[it.idAttrib] == true,
                pourc[it.idAttrib].orEmpty()
            )
        }
    ).onSuccess {
        // onSaved receives the server's message before onBack leaves the screen.
        onSaved(it)
        onBack()
    }.onFailure { error.value = it.userFacingMessage() }
    // busy is reset after both outcomes, including after onBack has run.
    busy.value = false
}
