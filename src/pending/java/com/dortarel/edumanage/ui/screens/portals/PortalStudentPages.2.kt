/*
 * Builds the results verification page for a student, or for a parent viewing a selected child. A
 * LaunchedEffect fetches the verification data for the current matricule and stores either the
 * response or a user-facing error message. The rest of the page renders in a fixed order from that
 * state: an error notice with retry, a loading placeholder, the child picker, the publication and
 * eligibility state, and finally the results sheet with metrics, per-course rows and history.
 * Choosing a child, pressing retry or an app-wide refresh tick each trigger a new fetch.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Assignment
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Percent
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.PortalVerificationResponse
import com.dortarel.edumanage.data.network.userFacingMessage
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.ui.native_.NativeMetric
import com.dortarel.edumanage.ui.native_.NativePage
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.native_.NativeCard
import com.dortarel.edumanage.ui.native_.NativeListRow
import com.dortarel.edumanage.ui.native_.NativeLoading
import com.dortarel.edumanage.ui.native_.NativeMetrics
import com.dortarel.edumanage.ui.native_.NativeNotice
import com.dortarel.edumanage.ui.native_.NativeTitle
import com.dortarel.edumanage.ui.native_.appRefreshTick
import org.koin.compose.getKoin

/**
 * Results verification screen: loads the selected student's results and shows
 * the publication state, metrics, per-course detail and history.
 */
@Composable
fun PortalVerificationScreen(onBack: () -> Unit) {
    val koin = getKoin()
    // remember keeps both Koin lookups from running again on every recomposition of this screen.
    val api = remember { koin.get<EduApiClient>() }
    val prefs = remember { koin.get<AppPreferences>() }
    // Parents start on the child they last selected; students load their own results.
    var matricule by remember {
        mutableStateOf(if (prefs.userRole == "parent") prefs.selectedChildMatricule.orEmpty() else "")
    }
    var response by remember { mutableStateOf<PortalVerificationResponse?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // This counter only serves as an effect key, so incrementing it from the error notice forces a
    // new fetch for the same matricule.
    var retry by remember { mutableStateOf(0) }
    val refreshTick = appRefreshTick()
    // Any change to the matricule, the retry count or the refresh tick cancels the running fetch
    // and starts a new one. Only the error is cleared first, so the previous response stays on
    // screen while reloading and after a failed reload.
    LaunchedEffect(matricule, retry, refreshTick) {
        error = null
        api.portalVerification(matricule).onSuccess { response = it }
            .onFailure { error = it.userFacingMessage() }
    }
    // The state is copied into a local value because a delegated state property cannot be
    // smart-cast after the null check below.
    val current = response
    // The subtitle joins whichever of the name and class are non-blank with " · ". If both are
    // blank it is an empty string, and before the first response it is null.
    NativePage(
        title = "Vérification des résultats",
        onBack = onBack,
        subtitle = current?.let { listOfNotNull(it.nomComplet.takeIf { value -> value.isNotBlank() }, it.classe.takeIf { value -> value.isNotBlank() }).joinToString(" · ") }
    ) {
        // The notice is shown above everything else, so a failed reload still shows the older
        // results underneath.
        error?.let { NativeNotice(it, true) { retry++ } }
        if (current == null) {
            // The loading placeholder appears only while there is neither data nor an error. A
            // first fetch that fails leaves just the error notice.
            if (error == null) NativeLoading(4)
            return@NativePage
        }
        // Selecting a child changes the matricule, which restarts the fetch. The selection is also
        // saved to preferences so a parent returns to the same child next time.
        PortalChildPicker(current.children, current.matricule) { selected ->
            matricule = selected
            prefs.selectedChildMatricule = selected
        }
        PublicationStatus(current)
        current.eligibilite?.let { EligibilityCard(it, it.eligible) }
        // This row is shown only when the publication message is non-blank. The states "published"
        // and "scheduled" choose the icon and colour, and any other state falls back to the info
        // icon in muted colour.
        current.publication?.takeIf { it.message.isNotBlank() }?.let {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(
                    when (it.state) {
                        "scheduled" -> Icons.Rounded.Schedule
                        "published" -> Icons.Rounded.CheckCircle
                        else -> Icons.Rounded.Info
                    },
                    null,
                    Modifier.size(16.dp),
                    when (it.state) {
                        "published" -> NativePalette.green
                        "scheduled" -> NativePalette.orange
                        else -> NativePalette.muted
                    }
                )
                Text(it.message, color = NativePalette.muted, fontSize = 12.sp)
            }
        }
        val fiche = current.fiche
        // Without a results sheet the page stops here. It shows the server's message if there is
        // one, otherwise a not-yet-published text when anyOpen is false.
        if (fiche == null) {
            NativeNotice(
                current.message.ifBlank { if (!current.anyOpen) "Les résultats ne sont pas encore publiés." else "Aucun résultat disponible pour le moment." }
            )
            return@NativePage
        }
        // Place reads as place over class size, so place "3" with totalClasse "40" shows "3/40". A
        // blank place shows "—" even when the total is known.
        NativeMetrics(listOf(
            NativeMetric(
                "Période",
                fiche.periode.ifBlank { "—" },
                Icons.Rounded.CalendarMonth,
                NativePalette.blue
            ),
            NativeMetric(
                "Place",
                if (fiche.place.isBlank()) "—" else "${fiche.place}/${fiche.totalClasse}",
                Icons.Rounded.EmojiEvents,
                NativePalette.orange
            ),
            NativeMetric(
                "Pourcentage",
                if (fiche.pourcentage.isBlank()) "—" else fiche.pourcentage + " %",
                Icons.Rounded.Percent,
                NativePalette.green
            )
        ))
        // The notice is styled as an error only when messageType is exactly "danger" or "error".
        if (fiche.message.isNotBlank()) {
            NativeNotice(
                fiche.message,
                fiche.messageType == "danger" || fiche.messageType == "error"
            )
        }
        if (fiche.cours.isNotEmpty()) {
            NativeTitle("Détail par cours", "${fiche.cours.size} cours")
            NativeCard(padding = PaddingValues(horizontal = 14.dp, vertical = 6.dp)) {
                // Each course row's subtitle is the teacher, omitted when blank, plus the hours.
                // Blank hours default to "0", giving "0 h" alone when the teacher is also blank.
                fiche.cours.forEach { course ->
                    NativeListRow(
                        course.description.ifBlank { "Cours" },
                        listOfNotNull(
                            course.professeur.takeIf { it.isNotBlank() },
                            "${course.heures.ifBlank { "0" }} h"
                        ).joinToString(" · "),
                        course.note.ifBlank { "—" },
                        Icons.Rounded.Assignment,
                        NativePalette.blue
                    ) {
                        Column(
                            horizontalAlignment = Alignment.End,
                            verticalArrangement = Arrangement.spacedBy(2.dp)
                        ) {
                            // The coefficient line appears only when it is set, but the grading
                            // scale is always shown, defaulting to "sur 20".
                            if (course.coefficient.isNotBlank()) {
                                Text("coeff ${course.coefficient}", color = NativePalette.muted, fontSize = 11.sp)
                            }
                            Text("sur ${course.noteSur.ifBlank { "20" }}", color = NativePalette.muted, fontSize = 11.sp)
                        }
                    }
                }
            }
        }
        if (fiche.historique.isNotEmpty()) {
            NativeTitle("Historique")
            // History rows pass null as the row value and place the percentage, or "—", in the
            // trailing content instead.
            fiche.historique.forEach { history ->
                NativeListRow(
                    history.periode,
                    "Place ${history.place.ifBlank { "—" }}",
                    null,
                    Icons.Rounded.History,
                    NativePalette.cyan
                ) {
                    Text(history.pourcentage.ifBlank { "—" }, color = NativePalette.muted, fontSize = 12.sp)
                }
            }
        }
    }
}
