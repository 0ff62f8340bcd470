/*
 * Renders the enrolment block: a text field bound to centreState for an optional default exam
 * centre, and one button that enrols every remaining finalist. A click marks busyState true and
 * clears messageState. It then launches inscrireTousLesFinalistes on the supplied scope, passing
 * the API, the data and all the state holders. The button is disabled when restants is zero or
 * negative, and it shows loading while busyState holds true.
 */
package com.dortarel.edumanage.ui.screens.sections

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.School
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.network.SecTenafep
import com.dortarel.edumanage.data.network.SectionsApi
import com.dortarel.edumanage.ui.native_.NativeButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ── Inscription ──────────────────────────────────────────────────────────────
private class PrimaireTenafepSection5(
    private val restants: Int,
    private val scope: CoroutineScope,
    private val api: SectionsApi,
    private val d: SecTenafep,
    private val centreState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val messageState: MutableState<String?>,
    private val dataState: MutableState<SecTenafep?>,
    private val errorState: MutableState<String?>,
    private val anneeState: MutableState<String>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
            // Reading the state value during composition makes the field recompose on every edit
            // written back through the lambda.
            val centreCour = centreState.value
            SecTextField(centreCour, { s -> centreState.value = s },
                "Centre d'examen par défaut (optionnel)")

            val busy = busyState.value

            // Un seul bouton : inscrit tous les finalistes restants.
            NativeButton("Inscrire tous les finalistes", { busyState.value = true
                    messageState.value = null
                    // The enrolment runs in a coroutine so the click handler returns immediately.
                    // Nothing in this block sets busyState back to false; it is only handed to the
                    // launched function.
                    scope.launch {
                        inscrireTousLesFinalistes(api, d, centreState,
                            dataState, errorState, anneeState, messageState, busyState)
                    }
                },
                enabled = restants > 0, loading = busy,
                icon = Icons.Rounded.School)
    }
}
