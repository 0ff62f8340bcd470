/*
 * Shows one class's courses for a chosen period as a searchable list of cards, each reporting how
 * many students have been evaluated. The search text lives in local state, and the filtered list
 * is recomputed only when the course list or the query changes. With no courses, the screen shows
 * either a loading indicator or an empty state and stops there, so the search field and list
 * appear only once courses exist. Tapping a card passes that course's slot to onSelect.
 */
package com.dortarel.edumanage.ui.screens.notes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.repository.ClassOption
import com.dortarel.edumanage.data.repository.NoteCourseSummary
import com.dortarel.edumanage.data.repository.TeachingSlot
import com.dortarel.edumanage.ui.components.EduCard
import com.dortarel.edumanage.ui.components.EduEmptyState
import com.dortarel.edumanage.ui.components.EduLoading
import com.dortarel.edumanage.ui.components.EduScreenScaffold
import com.dortarel.edumanage.ui.components.EduSearchField
import com.dortarel.edumanage.ui.components.EduSectionTitle
import com.dortarel.edumanage.ui.components.EduStatusPill
import com.dortarel.edumanage.ui.components.uniqueItems
import com.dortarel.edumanage.ui.theme.EduColors

/** Liste des cours d'une classe pour la période choisie. */
@Composable
fun NotesCourseListScreen(
    classe: ClassOption,
    periodName: String,
    courses: List<NoteCourseSummary>,
    onSelect: (TeachingSlot) -> Unit,
    onBack: () -> Unit,
    loading: Boolean = false
) {
    // The query survives recompositions and is updated by the search field callback further down.
    var query by remember { mutableStateOf("") }
    val filtered = remember(courses, query) {
        // Matching is a case-insensitive substring test on the course name after trimming, e.g. "
        // Math " becomes "math" and matches "Mathématiques"; a blank query keeps the original list
        // as is.
        val q = query.trim().lowercase()
        if (q.isBlank()) courses else courses.filter { it.slot.nomCours.lowercase().contains(q) }
    }

    // The subtitle counts all courses, not the filtered ones; scrolling is left to the LazyColumn
    // below, which fills the remaining height through weight(1f).
    EduScreenScaffold(classe.label, onBack, "Période $periodName · ${courses.size} cours", scrollable = false) {
        // Loading only matters while the list is empty, so courses that have arrived are shown
        // even if the loading flag is still true; the early returns skip the search field and
        // list.
        when {
            courses.isEmpty() && loading -> {
                EduLoading("Chargement des cours de la classe…")
                return@EduScreenScaffold
            }
            courses.isEmpty() -> {
                EduEmptyState(
                    "Aucun cours",
                    "Aucune attribution de cours pour cette classe.",
                    Icons.Outlined.MenuBook
                )
                return@EduScreenScaffold
            }
        }

        EduSearchField(query, { query = it }, Modifier.fillMaxWidth(), "Rechercher un cours…")
        // This count follows the filtered list, so it drops as the query narrows.
        EduSectionTitle("Cours à évaluer", actionText = "${filtered.size} cours")
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentPadding = PaddingValues(bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Each row's key is the slot's idAttrib, and tapping a row hands its slot to onSelect.
            uniqueItems(filtered, key = { it.slot.idAttrib }) { summary ->
                CourseSummaryRow(summary) { onSelect(summary.slot) }
            }
        }
    }
}

@Composable
private fun CourseSummaryRow(summary: NoteCourseSummary, onClick: () -> Unit) {
    val slot = summary.slot
    // A zero student count gives an empty bar instead of dividing by zero; e.g. 12 evaluated of 30
    // gives 0.4.
    val pct = if (summary.totalStudents == 0) 0f else summary.evaluated.toFloat() / summary.totalStudents
    // A maxCote of zero or below marks the course as excluded: the max shows as a dash, an "Exclu"
    // pill replaces the count and the bar turns amber.
    val excluded = summary.maxCote <= 0.0
    EduCard(Modifier.fillMaxWidth(), PaddingValues(14.dp), onClick = onClick) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        slot.nomCours,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    // toInt truncates toward zero, so a weighting of 2.5 is shown as 2.
                    Text(
                        "Pond. ${slot.ponderation.toInt()} · Max ${if (excluded) "—" else summary.maxCote.toInt().toString()}",
                        color = EduColors.textMuted,
                        fontSize = 11.sp
                    )
                }
                // Exclusion is checked first; "Complet" needs every student evaluated and at least
                // one student, so an empty class shows "0/0", and 29 of 30 shows "29/30".
                if (excluded) {
                    EduStatusPill("Exclu", EduColors.amber)
                } else if (summary.evaluated == summary.totalStudents && summary.totalStudents > 0) {
                    EduStatusPill("Complet", EduColors.green)
                } else {
                    Text(
                        "${summary.evaluated}/${summary.totalStudents}",
                        color = EduColors.textMuted,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                Icon(Icons.Outlined.ChevronRight, null, tint = EduColors.textMuted)
            }
            // The track keeps the soft primary color even when the bar itself is amber for an
            // excluded course.
            LinearProgressIndicator(
                progress = { pct },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(5.dp)
                    .clip(RoundedCornerShape(3.dp)),
                color = if (excluded) EduColors.amber else EduColors.primary,
                trackColor = EduColors.primarySoft
            )
        }
    }
}
