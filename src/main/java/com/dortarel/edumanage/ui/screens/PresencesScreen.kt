/*
 * Runs an offline roll call for one class. Tapping a class chip sets selectedClass, which restarts
 * the loading effect, and the roster it returns is shown one row per pupil through PresenceItem.
 * Statuses and reasons sit in two state maps keyed by string; the rows edit them and the save
 * action reads them. Saving stamps the local date and an HH:mm time, then passes the whole screen
 * state to saveRoster in a coroutine. refreshTick is a key of the loading effect, so any change to
 * it reloads the roster.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.repository.ClassOption
import com.dortarel.edumanage.data.repository.DataRepository
import com.dortarel.edumanage.data.repository.PRESENCE_LABELS
import com.dortarel.edumanage.data.repository.Student
import com.dortarel.edumanage.data.sync.SyncEngine
import com.dortarel.edumanage.ui.components.EduCard
import com.dortarel.edumanage.ui.components.EduChip
import com.dortarel.edumanage.ui.components.EduEmptyState
import com.dortarel.edumanage.ui.components.EduPrimaryButton
import com.dortarel.edumanage.ui.components.EduScreenScaffold
import com.dortarel.edumanage.ui.components.eduTextFieldColors
import com.dortarel.edumanage.ui.theme.EduColors
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import org.koin.compose.getKoin

/** Appel hors-ligne d'une classe : les marques sont enregistrées sur l'appareil puis synchronisées. */
@Composable
fun PresencesScreen(onBack: () -> Unit) {
    val koin = getKoin()
    val api = remember { koin.get<EduApiClient>() }
    val repository = remember { koin.get<DataRepository>() }
    val sync = remember { koin.get<SyncEngine>() }
    val scope = rememberCoroutineScope()
    val year = remember { mutableStateOf(repository.schoolYearForData()) }
    // Computed once from the year at first composition; it is not recomputed when year.value
    // changes.
    val classes = remember { repository.classOptions(year.value) }
    val selectedClass = remember { mutableStateOf<ClassOption?>(null) }
    val roster = remember { mutableStateOf(emptyList<Student>()) }
    val statuses = remember { mutableStateMapOf<String, String>() }
    val motifs = remember { mutableStateMapOf<String, String>() }
    val periodCode = remember { mutableStateOf(repository.activePeriodCode()) }
    val sessionIndex = remember { mutableStateOf(1) }
    val lockAfterSave = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val refreshTick = remember { mutableStateOf(0) }
    // Keyed on both the selected class and refreshTick. A change to either cancels a load in
    // progress and runs loadRoster again, and its result replaces the whole roster.
    LaunchedEffect(selectedClass.value, refreshTick.value) { roster.value = loadRoster(selectedClass, api, repository, year) }
    EduScreenScaffold("Présences", onBack, selectedClass.value?.label ?: year.value, scrollable = false) {
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Chips are matched by code, not by object. A tap only sets selectedClass, and the
            // effect above does the loading.
            classes.forEach { EduChip(it.label, selectedClass.value?.code == it.code, { selectedClass.value = it }) }
        }
        if (message.value.isNotBlank()) Text(message.value, color = EduColors.textSecondary)
        // The save button exists only in the branch below, so it cannot be pressed before a roster
        // is loaded.
        if (roster.value.isEmpty()) EduEmptyState("Aucun élève", "Choisissez une classe pour faire l'appel.")
        else {
            EduPrimaryButton("Enregistrer l'appel", {
                saving.value = true
                // Date and time are taken when the button is tapped, before the coroutine starts.
                // The date goes out through LocalDate.toString in ISO form, and the time is
                // zero-padded, so 9:05 becomes "09:05".
                val now = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
                val heure = "${now.hour.toString().padStart(2, '0')}:${now.minute.toString().padStart(2, '0')}"
                scope.launch {
                    saveRoster(repository, now.date.toString(), heure, sync, roster, statuses, motifs, periodCode,
                        sessionIndex, year, lockAfterSave, saving, message, refreshTick)
                }
            }, loading = saving.value)
            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Rows are addressed by index, and each one gets the full list plus the shared
                // status and reason maps.
                items(roster.value.size) { PresenceItem(roster.value, it, statuses, motifs) }
            }
        }
    }
}

@Composable
internal fun PresenceStudentRow(student: Student, status: String, motif: String, onStatusChange: (String) -> Unit, onMotifChange: (String) -> Unit) {
    EduCard(contentPadding = PaddingValues(12.dp)) {
        Text(student.fullName, color = EduColors.textPrimary, fontWeight = FontWeight.Bold)
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each chip is marked when the status equals its code, and a tap reports that code,
            // not the label.
            PRESENCE_LABELS.forEach { (code, label) -> EduChip(label, status == code, { onStatusChange(code) }) }
        }
        // The reason field shows for any status other than exactly "PRESENT", including an empty
        // one.
        if (status != "PRESENT") OutlinedTextField(motif, onMotifChange, Modifier.fillMaxWidth(), label = { Text("Motif") }, singleLine = true, colors = eduTextFieldColors())
    }
}
