/*
 * Shows the roster for one teaching slot and period, lets the teacher type a mark per student,
 * narrows the list by search and status, and saves the marks. A LaunchedEffect runs
 * loadNotesRoster on a background dispatcher and passes it the cotes map plus setters for the
 * roster, maxCote and the teaching link. The hero summary and the filtered list are both derived
 * from those states. The save button passes the same map and link to saveNotesEntries, which
 * reports back through setters for pending, message and accentColor. A mark counts as entered only
 * when its text parses to a number in 0..maxCote.
 */
package com.dortarel.edumanage.ui.screens.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.repository.DataRepository
import com.dortarel.edumanage.data.repository.RosterEntry
import com.dortarel.edumanage.data.repository.TeachingSlot
import com.dortarel.edumanage.data.sync.SyncEngine
import com.dortarel.edumanage.ui.components.EduCard
import com.dortarel.edumanage.ui.components.EduScreenScaffold
import com.dortarel.edumanage.ui.components.EmptyState
import com.dortarel.edumanage.ui.components.LoadingOverlay
import com.dortarel.edumanage.ui.theme.EduColors

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

import org.koin.compose.getKoin

/**
 * readOnly disables every mark field and hides the save button, so the screen can only display
 * marks.
 */
@Composable
fun NotesEntryScreen(
    slot: TeachingSlot,
    periodCode: String,
    periodName: String,
    repo: DataRepository,
    sync: SyncEngine,
    onBack: () -> Unit,
    readOnly: Boolean = false,
) {
    val koin = getKoin()
    // The client is looked up in Koin once and kept across recompositions, not fetched again on
    // every redraw.
    val api = remember { koin.get<EduApiClient>() }
    val scope = rememberCoroutineScope()

    var roster by remember { mutableStateOf<List<RosterEntry>>(emptyList()) }
    // Starts at 20.0 until the loader's setter replaces it. Every range check, the placeholders
    // and the hero use this value.
    var maxCote by remember { mutableStateOf(20.0) }

    // Teaching link; may be replaced by the one the roster call returns.
    var effectiveIdAttrib by remember(slot) { mutableStateOf(slot.idAttrib) }
    // Starts true so the spinner shows before the first load finishes. The save button also stays
    // disabled until loading clears.
    var loading by remember { mutableStateOf(true) }

    // inscription id → typed cote (string so partial input is survivable)
    val cotes = remember(slot, periodCode) { mutableStateMapOf<Int, String>() }

    var search by remember { mutableStateOf("") }
    // These literals must match the keys used by the filter chips and the when block in
    // roster2Local. Any other value shows everyone.
    var filter by remember { mutableStateOf("all") } // all | evaluated | not_evaluated
    // Stays true from the moment save is tapped until saveNotesEntries clears it through its
    // setter. It disables the button and shows the overlay.
    var pending by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // Colours the status message. The save callback sets it, presumably to tell success from
    // failure.
    var accentColor by remember { mutableStateOf(EduColors.green) }

    // Today's date in local time (yyyy-MM-dd).
    val todayDate = remember {
        // Month and day are zero-padded, so month 3 becomes "03". The value is computed once and
        // kept for as long as the screen stays composed.
        val d = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
        "${d.year}-${d.monthNumber.toString().padStart(2, '0')}-${d.dayOfMonth.toString().padStart(2, '0')}"
    }

    // Restarts whenever slot or periodCode changes, and resets loading so the old list is hidden
    // while the new one loads.
    LaunchedEffect(slot, periodCode) {
        loading = true
        // Keep the roster request off the main thread.
        withContext(Dispatchers.Default) {
            loadNotesRoster(api, slot, periodCode, repo, cotes, { roster = it }, { maxCote = it }, { effectiveIdAttrib = it })
        }
        // Runs only after withContext returns, once the loader has handed back its results through
        // the setters.
        loading = false
    }

    // Filtered roster, recomputed only when its inputs change.
    val roster2Local = remember(roster, search, filter, cotes, maxCote) {
        // The trimmed, lowercased query matches as a substring of either the name or the
        // matricule. A blank query lets every student pass the status filter.
        val q = search.trim().lowercase()
        roster.filter { s ->
            val raw = cotes[s.idinscription]
            val evaluated = raw?.toDoubleOrNull()?.let { it in 0.0..maxCote } == true
            val statusOk = when (filter) {
                "evaluated" -> evaluated
                "not_evaluated" -> !evaluated
                else -> true
            }
            statusOk && (q.isBlank() || s.fullName.lowercase().contains(q) ||
                s.matricule.lowercase().contains(q))
        }
    }

    // Counts over every value in the map, not just the visible rows. For example, {"12", "abc",
    // "25"} with maxCote 20 gives 1.
    val filled = cotes.values.count { it.toDoubleOrNull()?.let { d -> d in 0.0..maxCote } == true }
    // Only in-range numbers are averaged, so "12" and "16" give 14.0. If there are none the result
    // is null, and the hero shows "—".
    val avg = cotes.values.mapNotNull { it.toDoubleOrNull() }.filter { it in 0.0..maxCote }.takeIf { it.isNotEmpty() }?.average()

    EduScreenScaffold(
        slot.nomCours,
        onBack,
        "${slot.nomSalle} · $periodName",
        false,
    ) {
        Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                EntryHero(
                    course = slot.nomCours,
                    period = periodName,
                    maxCote = maxCote,
                    filled = filled,
                    total = roster.size,
                    average = avg,
                )
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(
                    value = search,
                    onValueChange = { search = it },
                    singleLine = true,
                    leadingIcon = { Icon(Icons.Outlined.Search, null) },
                    placeholder = { Text("Rechercher un élève") },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                )
                Spacer(Modifier.height(8.dp))
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    listOf("all" to "Tous", "not_evaluated" to "À saisir", "evaluated" to "Saisis")
                        .forEach { (value, label) ->
                            FilterChip(selected = filter == value, onClick = { filter = value }, label = { Text(label) })
                        }
                }
                Spacer(Modifier.height(8.dp))
                message?.let { Text(it, color = accentColor, fontSize = 12.sp) }

                when {
                    // weight(1f) gives the spinner or list the remaining height, which keeps the
                    // save button pinned below.
                    loading -> Box(Modifier.fillMaxWidth().weight(1f), Alignment.Center) {
                        CircularProgressIndicator(strokeWidth = 2.dp)
                    }
                    // Also shown when the roster itself is empty, not only when search or filter
                    // removes every row.
                    roster2Local.isEmpty() -> EmptyState(Icons.Outlined.Search, "Aucun élève ne correspond.")
                    else -> LazyColumn(
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        contentPadding = PaddingValues(bottom = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(5.dp),
                    ) {
                        // Rows are keyed by inscription id, so each field keeps its identity while
                        // filtering reorders the list. LazyColumn rejects duplicate keys, so the
                        // ids must be unique.
                        items(roster2Local, key = { it.idinscription }) { s ->
                            StudentNoteRow(
                                s,
                                cotes[s.idinscription].orEmpty(),
                                maxCote,
                                onChange = { cotes[s.idinscription] = it },
                                readOnly = readOnly,
                            )
                        }
                    }
                }

                if (!readOnly) {
                    Button(
                        onClick = {
                            scope.launch {
                                // Set before the call so the button is disabled immediately, which
                                // blocks a second tap from starting a duplicate save.
                                pending = true
                                saveNotesEntries(
                                    repo, sync, slot, periodCode, todayDate, roster, cotes, maxCote, effectiveIdAttrib,
                                    { pending = it }, { message = it }, { accentColor = it },
                                )
                            }
                        },
                        enabled = !pending && !loading,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Enregistrer") }
                }
            }

            // Drawn over the whole column while pending, hiding the form during the save.
            LoadingOverlay(pending, "Modification des notes…")
        }
    }
}

@Composable
private fun StudentNoteRow(
    entry: RosterEntry,
    value: String,
    maxCote: Double,
    onChange: (String) -> Unit,
    readOnly: Boolean = false,
) {
    // Non-blank input that is not a number within 0..maxCote.
    val invalid = value.isNotBlank() && value.toDoubleOrNull().let { it == null || it < 0.0 || it > maxCote }
    EduCard(contentPadding = PaddingValues(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(entry.fullName, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(entry.matricule, fontSize = 11.sp)
            }
            OutlinedTextField(
                value = value,
                onValueChange = onChange,
                enabled = !readOnly,
                isError = invalid,
                singleLine = true,
                placeholder = { Text("/ ${formatCote(maxCote)}") },
                modifier = Modifier.width(90.dp),
            )
        }
    }
}

@Composable
private fun EntryHero(course: String, period: String, maxCote: Double, filled: Int, total: Int, average: Double?) {
    val gradient = Brush.linearGradient(listOf<Color>(EduColors.navy, EduColors.purple))
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(gradient)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(course, color = EduColors.onAccent, fontSize = 16.sp, fontWeight = FontWeight.Black, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Unlike the placeholder, maxCote is interpolated raw here, so it shows as "Max 20.0".
        Text("$period · Max $maxCote", color = EduColors.onAccent.copy(alpha = 0.76f), fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
            // total is the full roster size, not the filtered count, so the figure stays the same
            // while searching.
            HeroFigure("Saisies", "$filled / $total")
            HeroFigure("Moyenne", average?.let { formatCote(it) } ?: "—")
        }
    }
}

@Composable
private fun HeroFigure(label: String, value: String, color: Color = EduColors.onAccent) {
    Column {
        Text(value, color = color, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(label, color = color.copy(alpha = 0.72f), fontSize = 11.sp)
    }
}


internal fun formatCote(value: Double): String {
    // Truncates toward zero to one decimal rather than rounding. 13.456 becomes 134, then 13.4,
    // and 12.99 becomes 12.9.
    val rounded = (value * 10).toLong() / 10.0
    // Whole values drop the decimal, so 14.0 prints as "14" while 13.5 prints as "13.5".
    return if (rounded == rounded.toLong().toDouble()) rounded.toLong().toString() else rounded.toString()
}
