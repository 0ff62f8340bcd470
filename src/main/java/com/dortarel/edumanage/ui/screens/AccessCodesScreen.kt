/*
 * Shows every student's access-code state for the current year and lets staff create, recreate,
 * enable or disable codes. The list comes from the API client's accessCodes call, filtered by the
 * search text, and is kept in local state together with the year label. Each button runs its call
 * in the screen's coroutine scope and then increments refresh. That changes the loader's reload
 * key, so the list is fetched again. A newly generated code is kept in generatedFor and shown on
 * its own card.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.network.AccessCodeStudent
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.ui.components.EduCard
import com.dortarel.edumanage.ui.components.EduChip
import com.dortarel.edumanage.ui.components.EduGradientHero
import com.dortarel.edumanage.ui.components.EduListRow
import com.dortarel.edumanage.ui.components.EduSearchField
import com.dortarel.edumanage.ui.components.EduStatusPill
import com.dortarel.edumanage.ui.screens.system.SystemScreenLoader
import com.dortarel.edumanage.ui.theme.EduColors

import kotlinx.coroutines.launch

import org.koin.compose.getKoin

/**
 * Codes d'accès élèves : liste matricule / classe / présence d'un code, recherche,
 * actions Générer (le code généré n'est affiché qu'une fois) et Activer/Désactiver.
 */
@Composable
fun AccessCodesScreen(onBack: () -> Unit) {
    val koin = getKoin()
    // The client is taken from Koin once and kept by remember, so recompositions reuse the same
    // instance.
    val client: EduApiClient = remember { koin.get<EduApiClient>() }
    val scope = rememberCoroutineScope()
    var eleves by remember { mutableStateOf<List<AccessCodeStudent>>(emptyList()) }
    var query by remember { mutableStateOf("") }
    // Only a counter. Each action increments it so that reloadKey differs even when query has not
    // changed.
    var refresh by remember { mutableStateOf(0) }
    var annee by remember { mutableStateOf("") }
    // Set only when a generation succeeds. Nothing in this screen clears it, so the card stays
    // until a later successful generation replaces it.
    var generatedFor by remember { mutableStateOf<Pair<String, String>?>(null) } // matricule to code

    // reloadKey is query and refresh joined by "|". For example, the search "du" after two actions
    // gives "du|2". load replaces eleves and annee only on success, so a failed call keeps the
    // previous list.
    SystemScreenLoader(
        title = "Codes d'accès élèves",
        subtitle = "$annee · ${eleves.size} élève(s)",
        icon = Icons.Outlined.Key,
        onBack = onBack,
        reloadKey = "$query|$refresh",
        load = { client.accessCodes(query).onSuccess { eleves = it.eleves; annee = it.annee } },
        isEmpty = { eleves.isEmpty() && query.isBlank() },
    ) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The large value counts students that have a code. "Actifs" counts the active flag
            // alone, without checking hasCode.
            EduGradientHero(
                title = "Codes d'accès",
                value = eleves.count { it.hasCode }.toString(),
                subtitle = "élève(s) avec un code · $annee",
                icon = Icons.Outlined.Key,
                gradient = listOf(EduColors.NavyDeep, EduColors.Navy, EduColors.Primary),
                stats = listOf(
                    "Total" to eleves.size.toString(),
                    "Actifs" to eleves.count { it.active }.toString(),
                ),
            )
            // The destructuring follows the pair order: matricule first, then the plain code.
            generatedFor?.let { (mat, code) ->
                EduCard(padding = PaddingValues(12.dp), accent = EduColors.Green) {
                    Text("Code généré pour $mat", color = EduColors.TextMuted, fontSize = 12.sp)
                    Text(code, color = EduColors.Green, fontSize = 26.sp, fontWeight = FontWeight.Black)
                    Text(
                        "Notez-le : il ne sera plus affiché. L'élève se connecte avec matricule + ce code.",
                        color = EduColors.TextMuted,
                        fontSize = 11.sp,
                    )
                }
            }
            EduSearchField(query, { query = it }, placeholder = "Rechercher un élève…")
            eleves.forEach { e ->
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The subtitle drops blank parts. With an empty classe it reads "M12 · Pas de
                    // code". initials is empty when fullName is blank.
                    EduListRow(
                        title = e.fullName.ifBlank { e.matricule },
                        subtitle = listOf(e.matricule, e.classe, if (e.hasCode) "Code défini" else "Pas de code")
                            .filter { it.isNotBlank() }
                            .joinToString(" · "),
                        initials = e.fullName.take(2),
                        trailing = {
                            EduStatusPill(
                                if (!e.hasCode) "Aucun" else if (e.active) "Actif" else "Inactif",
                                if (!e.hasCode) EduColors.TextMuted
                                else if (e.active) EduColors.Green else EduColors.Amber,
                            )
                        },
                    )
                    LazyRow(
                        Modifier.padding(start = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        item {
                            EduChip(
                                if (e.hasCode) "Régénérer" else "Générer",
                                false,
                                {
                                    scope.launch {
                                        // getOrNull drops a failure without any message. Only a
                                        // successful result updates the card.
                                        client.accessCodeGenerate(e.matricule).getOrNull()?.let {
                                            generatedFor = e.matricule to it.code
                                        }
                                        // This runs after the call has finished, whether it
                                        // succeeded or failed, so the list always reloads.
                                        refresh++
                                    }
                                },
                                EduColors.Primary,
                            )
                        }
                        // Enabling or disabling is offered only for students who already have a
                        // code.
                        if (e.hasCode) {
                            item {
                                EduChip(
                                    if (e.active) "Désactiver" else "Activer",
                                    false,
                                    {
                                        scope.launch {
                                            // Sends the opposite of the state shown on screen. The
                                            // result is not checked, and the reload that follows
                                            // shows the server's actual state.
                                            client.accessCodeToggle(e.matricule, !e.active)
                                            refresh++
                                        }
                                    },
                                    if (e.active) EduColors.Amber else EduColors.Green,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
