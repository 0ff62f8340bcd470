package com.dortarel.edumanage.ui.screens.discipline

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.repository.DataRepository
import com.dortarel.edumanage.data.repository.Student
import com.dortarel.edumanage.ui.components.EduCard
import com.dortarel.edumanage.ui.components.EduChip
import com.dortarel.edumanage.ui.components.EduListRow
import com.dortarel.edumanage.ui.components.EduPrimaryButton
import com.dortarel.edumanage.ui.components.EduScreenScaffold
import com.dortarel.edumanage.ui.components.EduSearchField
import com.dortarel.edumanage.ui.components.EduSectionTitle
import com.dortarel.edumanage.ui.components.eduTextFieldColors
import com.dortarel.edumanage.ui.theme.EduColors
import kotlinx.coroutines.launch
import org.koin.compose.getKoin

@Composable
private fun ConvocationCreateScreen(client: EduApiClient, onBack: () -> Unit, onCreated: () -> Unit) {
    val koin = getKoin()
    val repo: DataRepository = remember { koin.get() }
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var student by remember { mutableStateOf<Student?>(null) }
    var destinataire by remember { mutableStateOf("") }
    var canal by remember { mutableStateOf("papier") }
    var motif by remember { mutableStateOf("") }
    var contenu by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    EduScreenScaffold("Nouvelle convocation", onBack) {
        error?.let {
            EduCard(padding = PaddingValues(12.dp)) {
                Text(it, color = EduColors.red, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            }
        }

        // The screen has two phases: with no student chosen it shows only the search, and once one
        // is picked it shows the form. Tapping the chosen row sets student back to null, which
        // returns to the search while the typed fields keep their values.
        if (student == null) {
            EduSectionTitle("Élève concerné")
            EduSearchField(
                value = query,
                onValueChange = { query = it },
                placeholder = "Nom ou matricule…",
            )
            // The search reruns only when query changes, not on every recomposition, and at most
            // 20 matches are listed.
            val results = remember(query) { repo.searchStudents(query).take(20) }
            results.forEach { s ->
                EduListRow(
                    title = s.fullName,
                    subtitle = "${s.matricule} · ${s.salle}",
                    initials = s.nom.take(1) + s.postnom.take(1),
                    onClick = { student = s },
                )
            }
        } else {
            // The non-null assertion cannot fail because this branch runs only when student is
            // set. The coroutine below captures this s, so it sends the student shown when the
            // button was tapped.
            val s = student!!
            EduListRow(
                title = s.fullName,
                subtitle = "${s.matricule} · ${s.salle}",
                initials = s.nom.take(1) + s.postnom.take(1),
                trailing = { Icon(Icons.Filled.DoneAll, contentDescription = null, tint = EduColors.muted) },
                onClick = { student = null },
            )

            EduSectionTitle("Canal")
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The first value of each pair is what is stored in canal and sent to the API; the
                // second is only the chip label. The initial "papier" selects the first chip.
                listOf("papier" to "Papier", "email" to "Email", "sms" to "SMS", "app" to "App").forEach { (k, l) ->
                    EduChip(label = l, selected = canal == k, onClick = { canal = k })
                }
            }

            OutlinedTextField(
                value = destinataire,
                onValueChange = { destinataire = it },
                label = { Text("Destinataire (parent)") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                colors = eduTextFieldColors(),
            )
            OutlinedTextField(
                value = motif,
                onValueChange = { motif = it },
                label = { Text("Motif") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                colors = eduTextFieldColors(),
            )
            OutlinedTextField(
                value = contenu,
                onValueChange = { contenu = it },
                label = { Text("Contenu") },
                modifier = Modifier.fillMaxWidth(),
                minLines = 3,
                shape = RoundedCornerShape(14.dp),
                colors = eduTextFieldColors(),
            )

            // Only motif is required; destinataire and contenu may be sent empty.
            EduPrimaryButton(
                if (saving) "Création…" else "Créer la convocation",
                icon = Icons.Filled.DoneAll,
                loading = saving,
                enabled = motif.isNotBlank() && !saving,
                onClick = {
                    saving = true
                    scope.launch {
                        try {
                            client.createConvocation(
                                eleveMatricule = s.matricule,
                                canal = canal,
                                destinataire = destinataire,
                                motif = motif,
                                contenu = contenu,
                            )
                            onCreated()
                        } catch (e: Exception) {
                            // Only the exception's class name is shown. simpleName is null for
                            // anonymous classes, so "erreur" is used instead.
                            error = "Impossible de créer la convocation (${e::class.simpleName ?: "erreur"})"
                        } finally {
                            // This runs on both success and failure, so the button is enabled
                            // again after an error.
                            saving = false
                        }
                    }
                },
            )
        }
    }
}

/**
 * Gravity 4 or higher is red. Any value below 2, including 0 and negative numbers, falls through
 * to teal.
 */
private fun graviteChipColor(g: Int) = when {
    g >= 4 -> EduColors.red
    g == 3 -> EduColors.rose
    g == 2 -> EduColors.amber
    else -> EduColors.teal
}
