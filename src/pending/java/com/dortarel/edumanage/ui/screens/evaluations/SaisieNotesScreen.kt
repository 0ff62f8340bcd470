package com.dortarel.edumanage.ui.screens.evaluations

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.OpenInBrowser
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.network.SaisieNotesRepository
import com.dortarel.edumanage.data.network.SaisieUnavailable
import com.dortarel.edumanage.data.network.SnClasses
import com.dortarel.edumanage.data.network.SnCours
import com.dortarel.edumanage.data.network.SnMineduc
import com.dortarel.edumanage.data.network.userFacingMessage
import com.dortarel.edumanage.data.repository.ClassOption
import com.dortarel.edumanage.ui.native_.NativeLoading
import com.dortarel.edumanage.ui.native_.NativeNotice
import com.dortarel.edumanage.ui.native_.NativePage
import com.dortarel.edumanage.ui.nav.PlatformBackHandler
import com.dortarel.edumanage.ui.nav.rememberScreenState
import org.koin.compose.getKoin

@Composable
fun SaisieNotesScreen(
    onBack: () -> Unit,
    onOpenModule: (String) -> Unit,
    onOpenWeb: (String, String) -> Unit,
    legacy: @Composable () -> Unit,
) {
    val koin = getKoin()
    val repository: SaisieNotesRepository = remember { koin.get() }

    // Deep state saved so you land back where you left.
    var classe by rememberScreenState<String?>("Saisie.classe") { null }
    var cours by rememberScreenState<SnCours?>("Saisie.cours") { null }
    var mineduc by rememberScreenState<SnMineduc?>("Saisie.mineduc") { null }
    var classes by remember { mutableStateOf<SnClasses?>(null) }
    var offline by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var fellBack by remember { mutableStateOf(false) }
    var reload by remember { mutableIntStateOf(0) }

    // Reruns each time reload is bumped. The error is cleared first so an old message does not
    // outlive a new attempt. On failure, classes keeps its previous value rather than being reset.
    LaunchedEffect(reload) {
        error = null
        repository.classes().onSuccess {
            classes = it.value
            offline = it.offline
        }.onFailure {
            // SaisieUnavailable is the only failure that switches to the legacy flow, and nothing
            // here sets fellBack back to false.
            if (it is SaisieUnavailable) fellBack = true else error = it.userFacingMessage()
        }
    }

    // Saisie service unavailable → the legacy screen carries the whole flow.
    if (fellBack) {
        legacy()
        return
    }

    // Unwinds the deepest open level first: grid, then course, then class. Leaving a class also
    // reloads the class list. Only at the top level does back leave the screen.
    val handleBack: () -> Unit = {
        when {
            mineduc != null -> mineduc = null
            cours != null -> cours = null
            classe != null -> { classe = null; reload += 1 }
            else -> onBack()
        }
    }
    // Intercepts back only while some level is open.
    PlatformBackHandler(enabled = mineduc != null || cours != null || classe != null) {
        handleBack()
    }

    // A Mineduc class opens its grid screen.
    val activeMineduc = mineduc
    // Checked before cours, so the Mineduc grid wins if both are set.
    if (activeMineduc != null) {
        MineducGridScreen(
            onDismiss = { mineduc = null },
            option = ClassOption(activeMineduc.classe, activeMineduc.classe),
        )
        return
    }

    val activeCours = cours
    // Only cours and the other two levels are saved screen state, while classes is held only in
    // memory. After the screen is recreated, the list shows loading until the fetch finishes, and
    // then the fiche reopens because it needs the period code.
    if (activeCours != null && classes != null) {
        SaisieFiche(
            repository = repository,
            cours = activeCours,
            periode = classes?.periode?.code.orEmpty(),
            onBack = handleBack,
            onOpenWeb = onOpenWeb,
            onFiche = { onOpenModule("Fiche de centralisation") },
        )
        return
    }

    // Looked up by name in the current list. If a reload no longer contains that class, the result
    // is null and the class list is shown, even though classe stays set.
    val selectedClasse = classe?.let { name ->
        classes?.classes?.firstOrNull { it.classe == name }
    }

    NativePage(
        title = selectedClasse?.classe?.trim() ?: "Saisie des notes",
        onBack = handleBack,
        actions = {
            IconButton(onClick = { reload += 1 }) { Icon(Icons.Outlined.Refresh, "Rafraîchir") }
            IconButton(onClick = { onOpenWeb("Évaluations", "evaluations/interfaceevaluation.php") }) {
                Icon(Icons.Outlined.OpenInBrowser, "Version web")
            }
        },
        subtitle = classes?.periode?.let {
            "${it.nom} · ${if (it.examen) "Examen" else "Contrôle"}${if (!it.ouverte) " · verrouillée" else ""}"
        },
    ) {
        // Retrying and "Renvoyer" both just bump reload, which reruns the classes fetch.
        DraftBanner(repository, offline) { reload += 1 }

        // Copied into locals so the smart casts in the when branches hold.
        val failed = error
        val loaded = classes
        when {
            // The error notice replaces the page only when nothing has loaded yet. If an earlier
            // list exists, it stays on screen and the error is not shown.
            failed != null && loaded == null -> NativeNotice(failed, true) { reload += 1 }
            loaded == null -> NativeLoading(4, "Chargement de vos classes")
            selectedClasse != null -> CoursList(selectedClasse, loaded) { cours = it }
            else -> ClassList(loaded, onClasse = { classe = it.classe }, onMineduc = { mineduc = it })
        }
    }
}

@Composable
private fun DraftBanner(
    repository: SaisieNotesRepository,
    offline: Boolean,
    onReset: () -> Unit,
) {
    val drafts = repository.drafts

    // Shown when drafts are pending, offline, or both. The amber tint takes priority whenever
    // drafts are pending, even if also offline.
    drafts.pending.collectAsState().value.let { count ->
        if (count > 0 || offline) {
            Card(
                Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(
                    containerColor = if (count > 0) Color(0xFFB7771F).copy(alpha = 0.16f) else Color(0xFF231F33),
                ),
            ) {
                Column {
                    if (offline) {
                        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Outlined.CloudOff, null)
                            Text(
                                "Mode hors ligne · brouillons conservés",
                                Modifier.padding(start = 8.dp).weight(1f),
                                color = Color(0xFFE8E6EF),
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                    if (count > 0) {
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Outlined.CloudUpload, null, tint = Color(0xFFB7771F))
                            Text("$count brouillon(s) en attente", Modifier.padding(start = 8.dp).weight(1f))
                            TextButton(
                                onClick = onReset
                            ) { Text("Renvoyer") }
                        }
                    }
                }
            }
        }
    }

    val conflicts = drafts.conflicts.collectAsState().value
    var open by remember { mutableStateOf(false) }
    if (conflicts.isNotEmpty()) {
        Card(
            Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = Color(0xFFB3261E).copy(alpha = 0.14f)),
        ) {
            Row(Modifier.clickable { open = true }.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.ErrorOutline, null, tint = Color(0xFFB3261E))
                Text(
                    "${conflicts.size} note(s) à vérifier · modifiées sur le portail",
                    Modifier.padding(start = 8.dp).weight(1f),
                )
                Text("Voir", color = Color(0xFF7C5CFF), fontWeight = FontWeight.SemiBold)
            }
        }
    }

    if (open) {
        AlertDialog(
            onDismissRequest = { open = false },
            title = { Text("Conflits de synchronisation") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    conflicts.forEach {
                        Text(
                            "${it.studentName.ifEmpty { "Élève ${it.etudiantId}" }} — votre valeur a été écrasée.",
                            fontSize = 13.sp,
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        drafts.clearConflicts()
                        open = false
                    }
                ) { Text("OK") }
            },
        )
    }
}
