package com.dortarel.edumanage.ui.screens.discipline

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.outlined.HowToReg
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dortarel.edumanage.data.network.DisciplineConvocationDto
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.ui.components.EduAutoBanner
import com.dortarel.edumanage.ui.components.EduBanner
import com.dortarel.edumanage.ui.components.EduCard
import com.dortarel.edumanage.ui.components.EduChip
import com.dortarel.edumanage.ui.components.EduEmptyState
import com.dortarel.edumanage.ui.components.EduPrimaryButton
import com.dortarel.edumanage.ui.components.EduScreenScaffold
import com.dortarel.edumanage.ui.components.EduSkeletonList
import com.dortarel.edumanage.ui.theme.EduColors
import org.koin.compose.getKoin

// Status filter values paired with their chip labels.
private val CONVOCATION_STATUTS = listOf(
    "en_attente" to "En attente",
    "confirme" to "Confirmé",
    "absent" to "Absent",
    "reporte" to "Reporté",
    "annule" to "Annulé",
)

@Composable
fun DisciplineConvocationsScreen(onBack: () -> Unit) {
    val koin = getKoin()
    // Remembered so the lookup runs once while this screen stays composed.
    val client: EduApiClient = remember { koin.get<EduApiClient>() }
    val scope = rememberCoroutineScope()
    var items by remember { mutableStateOf(listOf<DisciplineConvocationDto>()) }
    // The create button stays hidden until a load succeeds.
    var canConvoquer by remember { mutableStateOf(false) }
    // The empty string selects "Toutes" and is passed to the client unchanged.
    var statutFilter by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    // Only used as an effect key; incrementing it reloads with the current filter.
    var refresh by remember { mutableStateOf(0) }
    var busyId by remember { mutableStateOf(0) }
    var creating by remember { mutableStateOf(false) }

    if (creating) {
        ConvocationCreateScreen(
            client = client,
            onDismiss = { creating = false },
            onCreated = { creating = false; message = "Convocation créée."; refresh++ },
        )
        // While creating, the list's load effect leaves composition and restarts on return, so the
        // list reloads even when creation is dismissed.
        return
    }

    // A change to either key cancels any running load and starts a new one. On failure the
    // previous items and permission stay on screen under the error banner.
    LaunchedEffect(statutFilter, refresh) {
        loading = true
        client.disciplineConvocations(statutFilter)
            .onSuccess { items = it.convocations; canConvoquer = it.canConvoquer; error = null }
            .onFailure { error = it.message ?: "Chargement impossible." }
        loading = false
    }

    EduScreenScaffold(title = "Convocations", onBack = onBack, subtitle = "${items.size} convocation(s)") {
        EduAutoBanner(message) { message = null }
        error?.let { EduBanner(text = it, color = EduColors.red) }

        if (canConvoquer) EduPrimaryButton(text = "Nouvelle convocation", onClick = { creating = true }, icon = Icons.Filled.DoneAll)

        Row(modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            EduChip("Toutes", statutFilter == "", { statutFilter = "" })
            CONVOCATION_STATUTS.forEach { (value, label) -> EduChip(label, statutFilter == value, { statutFilter = value }, convocationColor(value)) }
        }

        when {
            loading -> EduSkeletonList(5)
            // Also reached after a failed first load, together with the error banner.
            items.isEmpty() -> EduEmptyState("Aucune convocation", "Créez une convocation pour informer un tuteur/parent.", Icons.Outlined.HowToReg)
            else -> items.forEach { dto ->
                EduCard(accentColor = convocationColor(dto.statut), contentPadding = PaddingValues(12.dp)) {
                    DisciplineConvocationCardContent(dto, canConvoquer, scope, client, busyId, { busyId = it }, { message = it }, { refresh++ })
                }
            }
        }
    }
}
