package com.dortarel.edumanage.ui.screens.discipline

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.outlined.HowToReg
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dortarel.edumanage.data.network.DisciplinePresenceStudentDto
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.ui.components.EduAutoBanner
import com.dortarel.edumanage.ui.components.EduBanner
import com.dortarel.edumanage.ui.components.EduCard
import com.dortarel.edumanage.ui.components.EduChip
import com.dortarel.edumanage.ui.components.EduEmptyState
import com.dortarel.edumanage.ui.components.EduPrimaryButton
import com.dortarel.edumanage.ui.components.EduSearchField
import com.dortarel.edumanage.ui.components.EduScreenScaffold
import com.dortarel.edumanage.ui.components.EduSectionTitle
import com.dortarel.edumanage.ui.components.EduSkeletonList
import com.dortarel.edumanage.ui.theme.EduColors
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import org.koin.compose.getKoin

/**
 * Codes are what gets stored, compared and counted. Labels are what is shown. List order sets the
 * order of the counter row.
 */
private val PRESENCE_STATUTS = listOf(
    "present" to "Présent",
    "absent" to "Absent",
    "retard" to "Retard",
    "justifie" to "Justifié",
)

@Composable
fun DisciplinePresencesScreen(onBack: () -> Unit) {
    val koin = getKoin()
    val api = remember { koin.get<EduApiClient>() }
    val scope = rememberCoroutineScope()
    // Computed once while the screen stays composed. Month and day are zero-padded, so month 3 and
    // day 7 give "…-03-07".
    val today = remember {
        val date = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
        "${date.year}-${date.monthNumber.toString().padStart(2, '0')}-${date.dayOfMonth.toString().padStart(2, '0')}"
    }
    var classesDisponibles by remember { mutableStateOf(emptyList<String>()) }
    var classe by remember { mutableStateOf("") }
    var eleves by remember { mutableStateOf(emptyList<DisciplinePresenceStudentDto>()) }
    // Keyed by matricule, so two students sharing a matricule share one status.
    val statuts = remember { mutableStateMapOf<String, String>() }
    var query by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(true) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var message by remember { mutableStateOf<String?>(null) }

    // With no class chosen yet, the first answer only selects a class; the effect then reloads for it.
    LaunchedEffect(classe) {
        loading = true
        api.disciplinePresenceRoster(classe, today)
            .onSuccess {
                // The class list is taken only from the first successful answer. Later loads never
                // replace it.
                if (classesDisponibles.isEmpty()) classesDisponibles = it.classes
                // If the server lists no classes, a blank classe falls through here and the
                // returned students are shown directly.
                if (classe.isBlank() && it.classes.isNotEmpty()) classe = it.classes.first() else {
                    eleves = it.eleves
                    // Cleared before refilling so statuses from the previously selected class are
                    // not kept or counted with this one.
                    statuts.clear()
                    // A blank status from the server counts as "present", so every loaded student
                    // starts with an entry in statuts.
                    it.eleves.forEach { eleve -> statuts[eleve.matricule] = eleve.statutActuel.ifBlank { "present" } }
                    error = null
                }
            }
            .onFailure { error = it.message ?: "Chargement impossible." }
        loading = false
    }

    // Matching ignores case and checks both the full name and the matricule. A blank query shows
    // everyone.
    val visibles = remember(eleves, query) {
        if (query.isBlank()) eleves else eleves.filter {
            it.nomComplet.contains(query, true) || it.matricule.contains(query, true)
        }
    }

    EduScreenScaffold(
        title = "Appel de classe",
        onBack = onBack,
        subtitle = if (classe.isBlank()) today else "$classe · $today",
    ) {
        EduAutoBanner(message = message, onDismiss = { message = null }, icon = Icons.Filled.DoneAll)
        error?.let { EduBanner(text = it, tone = EduColors.red) }
        if (classesDisponibles.isNotEmpty()) {
            EduSectionTitle("Classe")
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                classesDisponibles.forEach { valeur ->
                    EduChip(
                        label = valeur,
                        selected = classe == valeur,
                        onClick = { classe = valeur },
                    )
                }
            }
        }
        if (loading) EduSkeletonList(6)
        else if (eleves.isEmpty()) EduEmptyState(
            "Aucun élève",
            "Aucun élève inscrit dans cette classe pour l'année en cours.",
            Icons.Outlined.HowToReg,
        )
        else {
            // Counts cover every loaded student, not just those matching the search. A status code
            // outside PRESENCE_STATUTS is counted under none of them.
            val compteurs = PRESENCE_STATUTS.associate { (code, _) ->
                code to statuts.values.count { it == code }
            }
            EduCard(
                padding = PaddingValues(12.dp),
                content = {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        PRESENCE_STATUTS.forEach { (code, label) ->
                            Text(
                                "$label : ${compteurs[code] ?: 0}",
                                style = MaterialTheme.typography.labelMedium,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                },
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Applies to all loaded students, including those hidden by the current search.
                EduChip("✓ Tout présent", selected = false, accent = EduColors.green, onClick = {
                    eleves.forEach { statuts[it.matricule] = "present" }
                })
            }
            EduSearchField(query, { query = it }, placeholder = "Rechercher un élève…")
            EduSectionTitle("Élèves", trailing = visibles.size.toString())
            visibles.forEach { eleve ->
                val statut = statuts[eleve.matricule] ?: "present"
                EduCard(
                    padding = PaddingValues(12.dp),
                    accent = statutColor(statut),
                    content = {
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(eleve.nomComplet, style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold))
                                Text(eleve.matricule, style = MaterialTheme.typography.bodySmall, color = EduColors.muted)
                            }
                            Text(
                                PRESENCE_STATUTS.firstOrNull { it.first == statut }?.second ?: "Présent",
                                style = MaterialTheme.typography.labelMedium,
                                color = statutColor(statut),
                                fontWeight = FontWeight.ExtraBold,
                            )
                        }
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            EduChip("P", selected = statut == "present", accent = EduColors.green, onClick = { statuts[eleve.matricule] = "present" })
                            EduChip("A", selected = statut == "absent", accent = EduColors.red, onClick = { statuts[eleve.matricule] = "absent" })
                            EduChip("R", selected = statut == "retard", accent = EduColors.orange, onClick = { statuts[eleve.matricule] = "retard" })
                            EduChip("J", selected = statut == "justifie", accent = EduColors.blue, onClick = { statuts[eleve.matricule] = "justifie" })
                        }
                    },
                )
            }
            Spacer(Modifier.height(4.dp))
            EduPrimaryButton(
                text = if (saving) "Enregistrement…" else "Enregistrer l'appel",
                loading = saving,
                enabled = !saving && eleves.isNotEmpty(),
                icon = Icons.Filled.DoneAll,
                onClick = {
                    saving = true
                    scope.launch {
                        // The live statuts map is passed, so edits made during the save can be
                        // part of what is sent. Nothing else in this screen clears saving. The
                        // button stays disabled until the last setter is called with false.
                        presenceSaveAppel(api, today, statuts, classe, { message = it }, { error = it }, { saving = it })
                    }
                },
            )
        }
    }
}
