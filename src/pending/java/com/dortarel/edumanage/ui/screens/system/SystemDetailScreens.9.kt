package com.dortarel.edumanage.ui.screens.system

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ManageSearch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.SystemSearchResultDto
import com.dortarel.edumanage.ui.components.EduChip
import com.dortarel.edumanage.ui.components.EduListRow
import com.dortarel.edumanage.ui.components.EduSearchField
import org.koin.compose.getKoin

@Composable
fun SystemSearchScreen(onBack: () -> Unit) {
    val koin = getKoin()
    val client = remember { koin.get<EduApiClient>() }
    var query by remember { mutableStateOf("") }
    var type by remember { mutableStateOf("all") }
    var results by remember { mutableStateOf<List<SystemSearchResultDto>>(emptyList()) }
    // Separates "nothing typed yet" from "searched, found nothing". The empty state only counts as
    // empty after a real search, and the prompt texts show before one.
    var hasSearched by remember { mutableStateOf(false) }
    // The key joins query and filter, as "ab|students", so it changes whenever either one changes.
    // On a failed search the previous results and hasSearched are kept as they were.
    SystemScreenLoader(
        title = "Recherche",
        subtitle = if (hasSearched) "${results.size} résultat(s)" else "Élèves, enseignants, classes, cours",
        onBack = onBack,
        loadKey = "$query|$type",
        // Searches only once the trimmed query has at least two characters
        load = {
            val q = query.trim()
            if (q.length < 2) { results = emptyList(); hasSearched = false; return@SystemScreenLoader Result.success(Unit) }
            client.systemSearch(q, type).onSuccess { res -> results = res.results; hasSearched = true }.map { }
        },
        emptyTitle = if (!hasSearched) "Saisissez une recherche" else "Aucun résultat",
        emptyDescription = if (!hasSearched) "Minimum 2 caractères." else "Aucune correspondance pour « $query ».",
        emptyIcon = Icons.Outlined.ManageSearch,
        isEmpty = { hasSearched && results.isEmpty() },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            EduSearchField(query, onValueChange = { query = it }, placeholder = "Rechercher…")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The first value of each pair is passed as the search type, and the second is the
                // chip text.
                listOf("all" to "Tout", "students" to "Élèves", "teachers" to "Enseignants", "classes" to "Classes", "courses" to "Cours").forEach { (value, label) ->
                    EduChip(label = label, selected = type == value, onClick = { type = value })
                }
            }
            // Initials are the first two characters of the label. A one-character label gives one,
            // and an empty label gives none.
            results.forEach { r ->
                EduListRow(
                    title = r.label,
                    meta = "${typeLabel(r.type)} · ${r.ref}",
                    avatarInitials = r.label.take(2),
                )
            }
        }
    }
}
