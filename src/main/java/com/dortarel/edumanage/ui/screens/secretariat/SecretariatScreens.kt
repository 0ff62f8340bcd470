/*
 * Shows the secretariat hub, which lists the user's sections with year totals and has a live
 * student search, and opens a section's detail page when one is tapped. SecretariatHubScreen keeps
 * a small navigation state and switches between the hub content and ComplexeSectionDetailScreen.
 * SecretariatHubContent fetches from EduApiClient.secretariatHub through a sequence-guarded
 * reload, so an older response cannot overwrite a newer one. Typing in the search field restarts a
 * debounced effect, which refetches with the query and swaps the section list for the search
 * results. SecretariatSectionCard draws one section, tinted by parseSecretariatHexColor, which
 * forces the colour to be opaque.
 */
package com.dortarel.edumanage.ui.screens.secretariat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.MeetingRoom
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.SecretariatHubResponse
import com.dortarel.edumanage.data.network.SecretariatSectionDto
import com.dortarel.edumanage.ui.components.EduCard
import com.dortarel.edumanage.ui.components.EduEmptyState
import com.dortarel.edumanage.ui.components.EduGradientHero
import com.dortarel.edumanage.ui.components.EduKpiGrid
import com.dortarel.edumanage.ui.components.EduKpiItem
import com.dortarel.edumanage.ui.components.EduListRow
import com.dortarel.edumanage.ui.components.EduScreenScaffold
import com.dortarel.edumanage.ui.components.EduSearchField
import com.dortarel.edumanage.ui.components.EduSectionTitle
import com.dortarel.edumanage.ui.components.EduSkeletonList
import com.dortarel.edumanage.ui.components.EduStatusPill
import com.dortarel.edumanage.ui.components.FadeInUp
import com.dortarel.edumanage.ui.components.StaggeredColumn
import com.dortarel.edumanage.ui.components.uniqueItems
import com.dortarel.edumanage.ui.screens.complexe.ComplexeSectionDetailScreen
import com.dortarel.edumanage.ui.theme.EduColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.compose.getKoin

/**
 * In-screen navigation: Hub shows the list, and Section carries the id of the section to open.
 */
private sealed class SecretariatNav {
    data object Hub : SecretariatNav()
    data class Section(val id: Int) : SecretariatNav()
}

/** Routeur : hub sections + recherche, et drill-down vers la page section (réutilisée telle quelle). */
@Composable
fun SecretariatHubScreen(onBack: () -> Unit) {
    // When this switches to Section, SecretariatHubContent leaves the composition and its
    // remembered state is dropped. Going back therefore starts a fresh full load with an empty
    // query.
    var nav by remember { mutableStateOf<SecretariatNav>(SecretariatNav.Hub) }
    when (val current = nav) {
        is SecretariatNav.Section -> ComplexeSectionDetailScreen(
            sectionId = current.id,
            onBack = { nav = SecretariatNav.Hub },
        )
        SecretariatNav.Hub -> SecretariatHubContent(
            onBack = onBack,
            onOpenSection = { id -> nav = SecretariatNav.Section(id) },
        )
    }
}

/**
 * Holds all hub state locally. data keeps the last successful response, so later failures or
 * searches only replace it on success.
 */
@Composable
private fun SecretariatHubContent(onBack: () -> Unit, onOpenSection: (Int) -> Unit) {
    val koin = getKoin()
    val api = remember { koin.get<EduApiClient>() }
    val scope = rememberCoroutineScope()
    var loading by remember { mutableStateOf(true) }
    var searching by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var data by remember { mutableStateOf<SecretariatHubResponse?>(null) }
    var query by remember { mutableStateOf("") }
    // Counter used to spot stale responses. Each reload takes the next value, and only the
    // response whose value still matches is applied.
    var requestSeq by remember { mutableStateOf(0) }

    // With full = true the skeleton flag is set, otherwise the search spinner flag is set. Both
    // flags are cleared only by the latest request.
    fun reload(q: String, full: Boolean) {
        if (full) loading = true else searching = true
        // For example, a search for "du" gets seq 3 and then "dup" gets seq 4. If "du" answers
        // last, it sees 3 != 4, and the screen keeps the result for "dup".
        val seq = ++requestSeq
        scope.launch {
            val result = api.secretariatHub(q)
            // Only the most recently issued request may update the screen.
            if (seq != requestSeq) return@launch
            result
                .onSuccess {
                    data = it
                    error = null
                }
                .onFailure { error = it.message ?: "Impossible de charger le hub secrétariat." }
            loading = false
            searching = false
        }
    }

    // Initial unfiltered load. The query effect below skips this first pass because data is still
    // null.
    LaunchedEffect(Unit) { reload("", full = true) }
    // Recherche live avec anti-rebond de 350 ms ; une requête vidée recharge le hub sans filtre.
    LaunchedEffect(query) {
        if (query.isEmpty()) {
            if (data != null) reload("", full = false)
        } else {
            delay(350)
            reload(query, full = false)
        }
    }

    // The subtitle stays null until the first response arrives, then shows the section count and
    // year.
    EduScreenScaffold(
        title = "Hub Secrétariat",
        onBack = onBack,
        subtitle = data?.let { "${it.sections.size} section(s) · ${it.annee}" },
        false,
        actions = {
            IconButton(onClick = { reload(query, full = true) }) {
                Icon(
                    Icons.Filled.Refresh,
                    contentDescription = "Rafraîchir",
                    tint = EduColors.textPrimary,
                )
            }
        },
    ) {
        when {
            // Order matters: the skeleton wins during the first load, then an error with no data,
            // and otherwise the loaded content.
            loading && data == null -> EduSkeletonList(count = 5)
            error != null && data == null -> EduEmptyState(
                title = "Hub indisponible",
                message = error.orEmpty(),
                icon = Icons.Outlined.CloudOff,
            )
            // Renders nothing when there is no data, no error and no loading in progress.
            data == null -> Unit
            else -> {
                // data is a delegated state property, so Kotlin cannot smart-cast it. It is read
                // once into a local.
                val response = data ?: return@EduScreenScaffold
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentPadding = PaddingValues(bottom = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    item {
                        FadeInUp(index = 0) {
                            EduGradientHero(
                                kicker = "Vue secrétariat",
                                value = response.totaux.eleves.toString(),
                                subtitle = "Élèves sur ${response.sections.size} section(s) · ${response.annee}",
                                icon = Icons.Filled.Groups,
                                colors = listOf(EduColors.navyDeep, EduColors.indigo, EduColors.purple),
                                chips = listOf(
                                    "Classes" to response.totaux.classes.toString(),
                                    "Enseignants" to response.totaux.enseignants.toString(),
                                    "Nouv. 7j" to response.totaux.nouvellesInscriptions.toString(),
                                ),
                            )
                        }
                    }
                    item {
                        EduKpiGrid(
                            items = listOf(
                                EduKpiItem("Élèves", response.totaux.eleves.toString(), Icons.Filled.School, EduColors.primary),
                                EduKpiItem("Classes", response.totaux.classes.toString(), Icons.Filled.MeetingRoom, EduColors.cyan),
                                EduKpiItem("Enseignants", response.totaux.enseignants.toString(), Icons.Filled.Groups, EduColors.purple),
                                EduKpiItem("Nouvelles (7j)", response.totaux.nouvellesInscriptions.toString(), Icons.Filled.PersonAdd, EduColors.green),
                            ),
                        )
                    }
                    item {
                        // Recherche d'élève intégrée.
                        EduSearchField(
                            value = query,
                            onValueChange = { query = it },
                            loading = searching,
                            placeholder = "Matricule ou nom d'élève…",
                        )
                    }
                    // Uses isNotBlank while the effect uses isEmpty. A query of only spaces is
                    // still sent to the server, but the section list stays on screen.
                    if (query.isNotBlank()) {
                        item { EduSectionTitle(title = "Résultats", count = response.resultats.size.toString()) }
                        if (response.resultats.isEmpty()) {
                            item {
                                EduEmptyState(
                                    title = "Aucun élève trouvé",
                                    message = "Aucun résultat dans vos sections pour « $query ».",
                                    icon = Icons.Filled.School,
                                )
                            }
                        } else {
                            // Result rows are keyed by matricule.
                            uniqueItems(
                                response.resultats,
                                key = { it.matricule },
                            ) { eleve ->
                                EduListRow(
                                    title = eleve.nomComplet,
                                    subtitle = "${eleve.matricule} · ${eleve.classe}",
                                    icon = Icons.Filled.School,
                                    tint = EduColors.primary,
                                )
                            }
                        }
                    } else {
                        // Unfiltered view: the sections of the current year, each tappable.
                        item { EduSectionTitle(title = "Mes sections", count = response.sections.size.toString()) }
                        if (response.sections.isEmpty()) {
                            item {
                                EduEmptyState(
                                    title = "Aucune section",
                                    message = "Aucune section n'est rattachée à cette année scolaire.",
                                    icon = Icons.Filled.Groups,
                                )
                            }
                        } else {
                            // All section cards sit in a single lazy item, laid out by
                            // StaggeredColumn with a 10 dp gap.
                            item {
                                StaggeredColumn(
                                    items = response.sections,
                                    gap = 10.dp,
                                ) { section ->
                                    SecretariatSectionCard(section) { onOpenSection(section.id) }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun SecretariatSectionCard(section: SecretariatSectionDto, onClick: () -> Unit) {
    // Falls back to the theme primary colour if parsing throws. The same tint colours the dot and
    // the pill.
    val tint = runCatching { parseSecretariatHexColor(section.couleur) }.getOrDefault(EduColors.primary)
    EduCard(contentPadding = PaddingValues(14.dp), onClick = onClick) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Small round colour marker for the section.
            Box(modifier = Modifier.size(10.dp).clip(CircleShape).background(tint))
            Column(
                modifier = Modifier.weight(1f),
            ) {
                Text(
                    text = section.libelle,
                    color = EduColors.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
                Text(
                    text = "${section.classes} classe(s) · ${section.enseignants} enseignant(s)",
                    color = EduColors.textMuted,
                    fontSize = 11.sp,
                    maxLines = 1,
                )
            }
            // Pill showing the section's student count.
            EduStatusPill(text = "${section.eleves} él.", tint = tint)
        }
    }
}

private fun parseSecretariatHexColor(value: String): Color {
    // Strips "#", left-pads to six characters, then keeps the last six. So "#abc" becomes
    // "000abc", and "FF2563EB" becomes "2563EB", which drops any leading alpha byte.
    val clean = value.removePrefix("#").padStart(6, '0').takeLast(6)
    // Parses the six characters as hex and ORs in a full alpha byte, so the colour is always
    // opaque. Input that is not hex uses the built-in fallback value instead.
    return Color(0xFF000000.toInt() or (clean.toIntOrNull(16) ?: 0x2563EB))
}
