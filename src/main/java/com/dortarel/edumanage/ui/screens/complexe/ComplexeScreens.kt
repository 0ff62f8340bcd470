/*
 * Drives a module that moves between a consolidated dashboard, the list of schools, one school and
 * one of its sections. The current place is held in ComplexeScreen's nav state. Each screen loads
 * its data from EduApiClient in an effect. It shows the content when data is present, otherwise
 * the error, otherwise a skeleton list. Only the screen for nav is composed, so leaving a screen
 * drops its remembered state and coming back loads again. The school list and a school can give
 * way to an edit screen; after a save, the list reloads while the school takes the returned
 * response.
 */
package com.dortarel.edumanage.ui.screens.complexe

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dortarel.edumanage.data.network.ComplexeDashboardResponse
import com.dortarel.edumanage.data.network.ComplexeSectionSummaryDto
import com.dortarel.edumanage.data.network.ComplexeStructureDetailResponse
import com.dortarel.edumanage.data.network.ComplexeStructureDto
import com.dortarel.edumanage.data.network.ComplexeStructuresResponse
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.ui.components.EduEmptyState
import com.dortarel.edumanage.ui.components.EduListRow
import com.dortarel.edumanage.ui.components.EduScreenScaffold
import com.dortarel.edumanage.ui.components.EduSkeletonList
import com.dortarel.edumanage.ui.theme.EduColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.compose.getKoin

/**
 * Complexe : vue consolidée ([start] null), liste des écoles ou une école, puis école → section.
 * Le retour remonte d'un cran et quitte le module depuis le point de départ.
 */
@Composable
fun ComplexeScreen(onBack: () -> Unit, start: ComplexeNav? = null) {
    // Remembered without a key, so a later change to start does not move nav.
    var nav by remember { mutableStateOf(start) }
    fun back(from: ComplexeNav) {
        // The module is left only when from equals start. Otherwise back goes one level up: a
        // Section to its school, a school to the list, the list to the dashboard. With start null,
        // List goes back to null, and the dashboard's own back leaves.
        if (from == start) onBack() else nav = when (from) {
            is ComplexeNav.Section -> ComplexeNav.Structure(from.structureId)
            is ComplexeNav.Structure -> ComplexeNav.List
            ComplexeNav.List -> null
        }
    }
    when (val n = nav) {
        // The dashboard gets onBack directly, so back there always leaves the module.
        null -> ComplexeDashboardScreen(onBack) { nav = ComplexeNav.List }
        ComplexeNav.List -> ComplexeStructuresScreen({ back(n) }) { nav = ComplexeNav.Structure(it) }
        is ComplexeNav.Structure -> ComplexeStructureDetailScreen(n.id, { back(n) }) { nav = ComplexeNav.Section(it, n.id) }
        is ComplexeNav.Section -> ComplexeSectionDetailScreen(n.id) { back(n) }
    }
}

@Composable
private fun ComplexeDashboardScreen(onBack: () -> Unit, onOpenStructures: () -> Unit) {
    val koin = getKoin()
    val api = remember { koin.get<EduApiClient>() }
    var data by remember { mutableStateOf<ComplexeDashboardResponse?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Runs each time the dashboard enters composition, so returning from the list fetches again.
    LaunchedEffect(Unit) {
        api.complexeDashboard()
            .onSuccess { data = it }
            .onFailure { error = it.message ?: "Impossible de charger la vue consolidée." }
    }
    val d = data
    EduScreenScaffold(title = "Vue consolidée", onBack = onBack, subtitle = d?.annee, scrollable = false) {
        // Data wins over error, so an error shows only when nothing has loaded. The message falls
        // back to a fixed text when the exception has none.
        when {
            d != null -> LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentPadding = PaddingValues(bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item { ComplexeHeroItem(d) }
                item { ComplexeKpiItem(d) }
                item { ComplexeStructuresItem(onOpenStructures) }
                item { ComplexeMoteursItem(d) }
                item { ComplexeRiskTitleItem(d) }
                items(d.classesARisque) { ComplexeRiskItemContent(it) }
                item(content = AlertesSectionTitleItem)
                items(d.alertes) { ComplexeAlertItemContent(it) }
            }
            error != null -> EduEmptyState(title = "Vue consolidée indisponible", message = error.orEmpty(), icon = Icons.Outlined.CloudOff)
            else -> EduSkeletonList(count = 5)
        }
    }
}

@Composable
private fun ComplexeStructuresScreen(onBack: () -> Unit, onOpenStructure: (Int) -> Unit) {
    val koin = getKoin()
    val client = remember { koin.get<EduApiClient>() }
    val scope = rememberCoroutineScope()
    // editId and editing are set from the row and toolbar actions they are passed to. editing
    // swaps the whole screen for the editor.
    val editId = remember { mutableStateOf<Int?>(null) }
    val editing = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(true) }
    val data = remember { mutableStateOf<ComplexeStructuresResponse?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // The load is launched in the screen's own scope by reloadStructures, not in this effect's
    // coroutine.
    LaunchedEffect(Unit) { reloadStructures(scope, loading, client, data, error) }
    // The return skips the scaffold while editing. Cancel only clears the flag; a save also
    // reloads the list so the change appears.
    if (editing.value) {
        StructureEditLoader(editId.value, { editing.value = false }) {
            editing.value = false
            reloadStructures(scope, loading, client, data, error)
        }
        return
    }
    val d = data.value
    EduScreenScaffold(
        title = "Gestion des écoles",
        onBack = onBack,
        subtitle = d?.let { "${it.total} école(s) · ${it.annee}" },
        scrollable = false,
        actions = { ComplexeStructuresActions(scope, client, editId, editing, loading, data, error) },
    ) {
        when {
            d != null -> LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentPadding = PaddingValues(bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Keyed by id so each item's state follows its school across reloads.
                items(d.structures, key = { it.id }) { ComplexeStructureCardActions(it, onOpenStructure, editId, editing) }
            }
            error.value != null -> EduEmptyState(title = "Écoles indisponibles", message = error.value.orEmpty(), icon = Icons.Outlined.CloudOff)
            else -> EduSkeletonList(count = 5)
        }
    }
}

/** Recharge la liste des écoles ; [loading] reste vrai pendant l'appel. */
internal fun reloadStructures(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    client: EduApiClient,
    data: MutableState<ComplexeStructuresResponse?>,
    error: MutableState<String?>,
) {
    // Set before launching so callers see loading at once; it goes back to false after success or
    // failure alike. A failure keeps the previous data, and the screen checks data first, so a
    // failed reload still shows the old list.
    loading.value = true
    scope.launch {
        client.complexeStructures()
            .onSuccess { data.value = it; error.value = null }
            .onFailure { error.value = it.message ?: "Impossible de charger les écoles." }
        loading.value = false
    }
}

@Composable
private fun ComplexeStructureDetailScreen(structureId: Int, onBack: () -> Unit, onOpenSection: (Int) -> Unit) {
    val koin = getKoin()
    val api = remember { koin.get<EduApiClient>() }
    var data by remember { mutableStateOf<ComplexeStructureDetailResponse?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val configuring = remember { mutableStateOf(false) }
    // Restarts for a new structureId. error is not cleared on success, but the content check comes
    // first.
    LaunchedEffect(structureId) {
        api.complexeStructureDetail(structureId)
            .onSuccess { data = it }
            .onFailure { error = it.message ?: "Impossible de charger cette école." }
    }
    val response = data
    // The editor opens only once a response exists, since it needs the current structure. A save
    // replaces data with the response it returns.
    if (configuring.value && response != null) {
        StructureEditScreen(response.structure, { configuring.value = false }) {
            data = it
            configuring.value = false
        }
        return
    }
    EduScreenScaffold(title = response?.structure?.nom ?: "École", onBack = onBack, subtitle = response?.annee, scrollable = false) {
        when {
            response != null -> LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentPadding = PaddingValues(bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item { StructureDetailFadeInItem(response) }
                item { StructureDetailChefItem(response) }
                item { StructureDetailKpiItem(response) }
                item { StructureDetailConfigureItem(configuring) }
                item { StructureDetailSectionsTitleItem(response) }
                // With no sections, a placeholder item stands in, and the items call below then
                // adds nothing.
                if (response.sections.isEmpty()) item(content = AucuneSectionEmptyItem)
                items(response.sections) { StructureDetailSectionItem(it, onOpenSection) }
            }
            error != null -> EduEmptyState(title = "École indisponible", message = error.orEmpty(), icon = Icons.Outlined.CloudOff)
            else -> EduSkeletonList(count = 5)
        }
    }
}

@Composable
internal fun StructureCard(structure: ComplexeStructureDto, onClick: () -> Unit, onEdit: () -> Unit) {
    // If parseHexColor throws for couleur, the accent falls back to EduColors.primary. The
    // trailing edit button calls onEdit, apart from the row's onClick.
    EduListRow(
        title = structure.nom,
        subtitle = "${structure.sections} section(s) · ${structure.eleves} élève(s) · ${structure.healthLabel}",
        icon = Icons.Filled.School,
        accent = runCatching { parseHexColor(structure.couleur) }.getOrDefault(EduColors.primary),
        trailing = { IconButton(onClick = onEdit) { Icon(Icons.Outlined.Edit, "Modifier l'école", tint = EduColors.Primary) } },
        onClick = onClick,
    )
}

@Composable
internal fun SectionCard(section: ComplexeSectionSummaryDto, onClick: () -> Unit) {
    // Uses the same colour fallback as StructureCard; section rows have no edit action.
    EduListRow(
        title = section.libelle,
        subtitle = "${section.classes} classe(s) · ${section.eleves} élève(s)",
        icon = Icons.Filled.Layers,
        accent = runCatching { parseHexColor(section.couleur) }.getOrDefault(EduColors.primary),
        onClick = onClick,
    )
}
