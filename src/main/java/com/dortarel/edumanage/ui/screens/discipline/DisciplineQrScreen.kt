/*
 * Identifies a student from a scanned QR code and records their presence for that student. The QR
 * content goes to the API client, and a successful identify fills the profile card and stores the
 * matricule. The chosen presence mode is then submitted together with that stored matricule. All
 * state lives in remembered variables shared by the scanner callback, the buttons and the history
 * list. After each successful identify or presence call, today's scan history is fetched again.
 */
package com.dortarel.edumanage.ui.screens.discipline

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.network.DisciplineQrScanDto
import com.dortarel.edumanage.data.network.DisciplineStudentProfileDto
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.ui.components.EduBanner
import com.dortarel.edumanage.ui.components.EduCard
import com.dortarel.edumanage.ui.components.EduChip
import com.dortarel.edumanage.ui.components.EduListRow
import com.dortarel.edumanage.ui.components.EduPrimaryButton
import com.dortarel.edumanage.ui.components.EduSectionTitle
import com.dortarel.edumanage.ui.qr.rememberQrScanner
import com.dortarel.edumanage.ui.screens.system.SystemInfoCard
import com.dortarel.edumanage.ui.screens.system.SystemScreenLoader
import com.dortarel.edumanage.ui.theme.EduColors

import kotlinx.coroutines.launch

import org.koin.compose.getKoin

/**
 * Each pair holds the value sent to the API and the label shown on its chip, and list order sets
 * the chip order. The default mode must be one of these values for a chip to start selected.
 */
private val PRESENCE_MODES = listOf(
    "present" to "Présent",
    "absent" to "Absent",
    "retard" to "Retard",
    "dispense" to "Dispensé",
)

/** QR scanning screen for identifying a student and recording their presence. */
@Composable
fun DisciplineQrScreen(onBack: () -> Unit) {
    val koin = getKoin()
    // Wrapped in remember so the client is looked up from Koin once, not on every recomposition.
    val client = remember { koin.get<EduApiClient>() }
    val scope = rememberCoroutineScope()

    var profile by remember { mutableStateOf<DisciplineStudentProfileDto?>(null) }
    // Held apart from profile because the presence call uses the matricule from the identify
    // response, not the one inside the profile.
    var matricule by remember { mutableStateOf("") }
    var history by remember { mutableStateOf<List<DisciplineQrScanDto>>(emptyList()) }
    // Not reset when another student is identified, so the previous chip choice carries over to
    // the next scan.
    var mode by remember { mutableStateOf("present") }
    // Success paths set feedback and clear error, while failure paths only set error.
    var feedback by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Set by both the scan and the presence submission, and the scan button ignores taps while it
    // is true.
    var busy by remember { mutableStateOf(false) }

    // Launches its own coroutine, and a failed fetch is ignored, so the previous history list
    // stays on screen.
    fun reloadHistory() {
        scope.launch {
            client.disciplineQrHistory().onSuccess { history = it.history }
        }
    }

    // Returns a function that starts a scan, and onResult receives the decoded QR text.
    val scanQr = rememberQrScanner(
        onResult = { content ->
            busy = true
            scope.launch {
                client.disciplineQrIdentify(content)
                    .onSuccess {
                        profile = it.profile
                        matricule = it.matricule
                        feedback = "Élève identifié."
                        error = null
                        // Runs as a separate coroutine, so busy is cleared below without waiting
                        // for the history to arrive.
                        reloadHistory()
                    }
                    .onFailure { error = it.message ?: "QR non reconnu." }
                // Placed after the onSuccess/onFailure chain, so busy is cleared whichever branch
                // ran.
                busy = false
            }
        },
        onError = { error = it },
    )

    SystemScreenLoader(
        title = "Scanner QR",
        subtitle = "Pointage présences",
        onBack = onBack,
        icon = Icons.Outlined.QrCodeScanner,
        load = { client.disciplineQrHistory().onSuccess { history = it.history } },
        isEmpty = { false },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            EduPrimaryButton(
                text = if (busy) "Scan en cours…" else "Scanner une carte",
                onClick = { if (!busy) scanQr() },
            )

            error?.let { EduBanner(text = it, color = EduColors.red) }
            feedback?.let { EduBanner(text = it, color = EduColors.green) }

            // Blank name parts are dropped before joining; for example, nom "A", postnom "",
            // prenom "B" gives "A B". If every part is blank, the matricule is shown instead.
            profile?.let { student ->
                val name = listOf(student.nom, student.postnom, student.prenom)
                    .filter { it.isNotBlank() }
                    .joinToString(" ")
                    .ifBlank { student.matricule }
                EduCard(contentPadding = PaddingValues(16.dp)) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(name, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                        SystemInfoCard("Matricule", student.matricule)
                        SystemInfoCard("Classe", student.classe)
                        EduSectionTitle("Marquer comme")
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Destructures each pair, and a chip counts as selected when its value
                            // equals the current mode.
                            PRESENCE_MODES.forEach { (value, label) ->
                                EduChip(
                                    text = label,
                                    selected = mode == value,
                                    onClick = { mode = value },
                                )
                            }
                        }
                        EduPrimaryButton(
                            text = "Enregistrer la présence",
                            onClick = {
                                if (matricule.isBlank()) return@EduPrimaryButton
                                busy = true
                                scope.launch {
                                    client.disciplineQrPresence(matricule, mode)
                                        .onSuccess {
                                            // Uses the server's message when it is not blank, and
                                            // the default text otherwise.
                                            feedback = it.message.ifBlank { "Présence enregistrée." }
                                            error = null
                                            reloadHistory()
                                        }
                                        .onFailure { error = it.message ?: "Échec de l'enregistrement." }
                                    busy = false
                                }
                            },
                        )
                    }
                }
            }

            if (history.isNotEmpty()) {
                // The count shows the full history size, although at most 15 rows are listed
                // below.
                EduSectionTitle("Scans du jour", count = history.size.toString())
                history.take(15).forEach { scan ->
                    EduListRow(
                        title = scan.nomEleve.ifBlank { scan.matricule },
                        subtitle = listOf(scan.action, scan.scannedAt.take(16))
                            .filter { it.isNotBlank() }
                            .joinToString(" · "),
                        leadingText = scan.nomEleve.take(2),
                        trailing = { Icon(Icons.Outlined.CheckCircle, contentDescription = null) },
                    )
                }
            }
        }
    }
}
