/*
 * Shows the classes assigned for one year and period, and lets the user filter them and pick one
 * to open its notes. The search text lives in local state, and the filtered list is recomputed
 * from it and from the incoming summaries. Each row shows a summary, and tapping it passes that
 * summary's class option to onSelect. When no classes are supplied at all, the screen shows only
 * an empty-state message.
 */
package com.dortarel.edumanage.ui.screens.notes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.School
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.repository.ClassOption
import com.dortarel.edumanage.data.repository.NoteClassSummary
import com.dortarel.edumanage.ui.components.EduAvatar
import com.dortarel.edumanage.ui.components.EduCard
import com.dortarel.edumanage.ui.components.EduEmptyState
import com.dortarel.edumanage.ui.components.EduScreenScaffold
import com.dortarel.edumanage.ui.components.EduSearchField
import com.dortarel.edumanage.ui.components.EduSectionTitle
import com.dortarel.edumanage.ui.components.EduStatusPill
import com.dortarel.edumanage.ui.components.uniqueItems
import com.dortarel.edumanage.ui.theme.EduColors

@Composable
fun NotesClassListScreen(
    year: String,
    periodName: String,
    classes: List<NoteClassSummary>,
    totalCourses: Int,
    onSelect: (ClassOption) -> Unit,
    onBack: () -> Unit,
) {
    // The query is kept with remember, so it persists across recompositions.
    var query by remember { mutableStateOf("") }
    // Keyed on both the list and the query, so filtering reruns only when either one changes.
    val filteredClasses = remember(classes, query) {
        val normalizedQuery = query.trim().lowercase()
        // A blank or whitespace-only query returns the original list untouched.
        if (normalizedQuery.isBlank()) {
            classes
        } else {
            // This is a case-insensitive substring match on either the label or the code. For
            // example, the query " 6E " normalises to "6e" and matches a label such as "6eB".
            classes.filter { summary ->
                summary.classe.label.lowercase().contains(normalizedQuery) ||
                    summary.classe.code.lowercase().contains(normalizedQuery)
            }
        }
    }

    EduScreenScaffold(
        title = "Choisir une classe",
        onBack = onBack,
        subtitle = "Année $year · $periodName",
        scrollable = false,
    ) {
        // This checks the unfiltered list. A search with no matches therefore shows the field, the
        // title and an empty list, not this empty state.
        if (classes.isEmpty()) {
            EduEmptyState(
                title = "Aucune classe attribuée",
                body = "Synchronisez vos attributions depuis l'accueil, puis réessayez.",
                icon = Icons.Outlined.School,
            )
            // Leaves the scaffold's content lambda early, so no search field or list is composed.
            return@EduScreenScaffold
        }

        EduSearchField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = "Rechercher une classe…",
        )

        EduSectionTitle(
            title = "Classes affectées",
            subtitle = "${filteredClasses.size} / ${classes.size} · $totalCourses cours",
        )

        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentPadding = PaddingValues(bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Rows are keyed by class code, so each row keeps its identity as the filter adds or
            // removes entries.
            uniqueItems(filteredClasses, key = { it.classe.code }) { summary ->
                ClassSummaryRow(item = summary, onClick = { onSelect(summary.classe) })
            }
        }
    }
}

@Composable
private fun ClassSummaryRow(item: NoteClassSummary, onClick: () -> Unit) {
    EduCard(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(14.dp), onClick = onClick) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The initials are the first two characters of the label, or fewer if the label is
            // shorter.
            EduAvatar(initials = item.classe.label.take(2), size = 44.dp, color = EduColors.indigo)
            Column(modifier = Modifier.weight(1f)) {
                Text(text = item.classe.label, fontSize = 15.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 2)
                Text(
                    text = "${item.courseCount} cours · ${item.studentCount} élève(s)",
                    color = EduColors.textMuted,
                    fontSize = 12.sp,
                )
            }
            // The "Vide" pill appears only for classes with zero students.
            if (item.studentCount == 0) {
                EduStatusPill(label = "Vide", color = EduColors.amber)
            }
            // The chevron is decorative, so its null content description leaves it out of
            // accessibility announcements.
            Icon(Icons.Outlined.ChevronRight, contentDescription = null, tint = EduColors.textMuted)
        }
    }
}
