/*
 * Shows the preschool appreciation entry screen one domain at a time. Teachers, and classes
 * flagged as official, only get a button that opens the "Notes Primaire/Préscolaire" module.
 * Everyone else sees filters, notices, the load state, a domain dropdown, one card per pupil with
 * a code picker, and a save button. Picked codes live in the caller-owned saisie map keyed by
 * matricule. The button posts them in bulk for the selected domain and reloads res on success.
 */
package com.dortarel.edumanage.ui.screens.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.EditNote
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.network.SecEnfant
import com.dortarel.edumanage.data.network.SecMaternelleResponse
import com.dortarel.edumanage.data.network.SectionsApi
import com.dortarel.edumanage.ui.native_.NativeButton
import com.dortarel.edumanage.ui.native_.NativeCard
import com.dortarel.edumanage.ui.native_.NativeNotice
import com.dortarel.edumanage.ui.native_.NativePalette

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * All state is hoisted so it survives recomposition. domaineId holds the chosen domain id, saisie
 * maps matricule to code, and zoomEnfant receives the pupil whose Info button was tapped.
 * savingApp drives the button spinner, and message and error hold the latest outcome text.
 */
@Composable
internal fun ColumnScope.MaternelleAppreciationsContent(
    ctx: SecContext,
    onOpenModule: (String) -> Unit,
    res: Loadable<SecMaternelleResponse>,
    data: SecMaternelleResponse?,
    scope: CoroutineScope,
    api: SectionsApi,
    message: MutableState<String?>,
    error: MutableState<String?>,
    domaineId: MutableState<Int>,
    saisie: SnapshotStateMap<String, String>,
    zoomEnfant: MutableState<SecEnfant?>,
    savingApp: MutableState<Boolean>
) {
    val ov = ctx.overview

    // L'éducateur saisit dans la grille officielle de sa classe : on ne propose que le lien.
    if (ov?.isTeacher == true) {
        NativeNotice(
            "La saisie des appréciations par l'éducateur se fait dans la grille officielle de sa classe."
        )
            NativeButton(
                text = "Ouvrir la grille officielle",
                onClick = { onOpenModule("Notes Primaire/Préscolaire") },
                leadingIcon = Icons.Rounded.EditNote
            )

        // Returning here skips filters and the grid for teachers, whatever res or data hold.
        return
    }

    SecFilters(ctx)
    message.value?.let { NativeNotice(it) }
    error.value?.let { NativeNotice(it, error = true) }
    // The empty flag is true only for a loaded, non-official class with no pupils. While data is
    // null the flag is false.
    MaternelleState(ctx, res.loading, res.error, data?.let { it.eleves.isEmpty() && !it.officiel } == true)

    if (data != null) {
        if (data.officiel) {
            NativeNotice(
                "Cette classe utilise le modèle officiel MINEDUC : la saisie se fait dans la grille officielle."
            )
                NativeButton(
                    text = "Ouvrir la grille officielle",
                    onClick = { onOpenModule("Notes Primaire/Préscolaire") },
                    leadingIcon = Icons.Rounded.EditNote
                )

            // Official classes stop here, so neither the dropdown nor the save button appears,
            // even when pupils are listed.
            return
        }
        if (data.domaines.isEmpty()) {
            NativeNotice("Aucun domaine au programme du niveau ${data.niveau}. Configurez les domaines.")

            return
        }

        // If the stored id matches no domain, the first one is shown; first() cannot throw because
        // the empty list already returned above. domaineId itself is only updated when the user
        // picks a domain.
        val domaine = data.domaines.find { it.id == domaineId.value } ?: data.domaines.first()

        // Ids are turned into strings for the dropdown and parsed back with toInt in onSelected.
        // Domains whose categorie is "comportement" get a suffix in their label.
        SecDropdown(
            label = "Domaine",
            current = domaine.id.toString(),
            options = data.domaines.map { d ->
                d.id.toString() to (d.libelle + (if (d.categorie == "comportement") " (comportement)" else ""))
            },
            onSelected = { domaineId.value = it.toInt() }
        )

        data.eleves.forEach { enfant ->
            NativeCard {
                // saisie is keyed by matricule only, not by domain, so switching domains keeps the
                // codes already picked. A pupil with no entry shows an empty code.
                val code = saisie[enfant.matricule] ?: ""
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(
                        enfant.nom,
                        color = NativePalette.text,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f)
                    )
                    IconButton(onClick = { zoomEnfant.value = enfant }, modifier = Modifier.size(32.dp)) {
                        Icon(Icons.Rounded.Info, contentDescription = "Fiche", modifier = Modifier.size(18.dp))
                    }
                    SecAppreciationPicker(code, onChoose = { c ->
                        saisie[enfant.matricule] = c
                    })
                }
            }
        }

            // The button is disabled whenever the server reports canSave as false. It shows its
            // loading state while savingApp is true.
            NativeButton(
                text = "Enregistrer les appréciations",
                onClick = {
                    savingApp.value = true
                    message.value = null
                    error.value = null
                    scope.launch {
                        // Pupils without a code are skipped: with 3 pupils and 2 picks, only 2
                        // items are sent. Every item carries the domain that was selected when
                        // this lambda was composed.
                        val items = data.eleves.mapNotNull { e ->
                            val code = saisie[e.matricule] ?: return@mapNotNull null
                            JSONObject().apply {
                                put("matricule", e.matricule)
                                put("domaine_id", domaine.id)
                                put("appreciation_code", code)
                            }
                        }
                        // On success, the server message is shown and res is reloaded. On failure,
                        // the error's message is shown, or a fallback text when it has none.
                        api.saveBulkMaternelle(data.salle, data.annee, items).fold(
                            { message.value = it.message; res.reload() },
                            { error.value = it.message ?: "Enregistrement impossible." }
                        )
                        // savingApp is reset after either branch so the button leaves its loading
                        // state.
                        savingApp.value = false
                    }
                },
                enabled = data.canSave,
                loading = savingApp.value,
                leadingIcon = Icons.Rounded.Save
            )
        
    }
}
