/*
 * Builds the school picker content: a heading, a search field, an optional error notice with
 * retry, an optional section title, then the school cards. All state comes from the caller; taps
 * are reported through onSelect, and the card whose id equals selected gets a blue border and a
 * check mark. The loading placeholders and the empty-list message are mutually exclusive, since
 * both apply only to an empty list and depend on opposite values of loading.
 */
package com.dortarel.edumanage.ui.native_

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun NativeSchoolsContent(
    query: String,
    onQuery: (String) -> Unit,
    error: String?,
    onRetry: () -> Unit,
    recentTitle: String?,
    loading: Boolean,
    schools: List<NativeSchool>,
    emptyHint: String?,
    selected: String?,
    onSelect: (NativeSchool) -> Unit,
) {
    NativeHeading(
        "Choisissez\nun établissement",
        "Sélectionnez l'établissement auquel\nvous souhaitez accéder",
    )
    NativeSearchField(query, onQuery, "Rechercher un établissement…")
    if (error != null) {
        NativeNotice(error, isError = true, onRetry = onRetry)
    }
    if (recentTitle != null) {
        Text(recentTitle, color = NativePalette.muted, fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
    }
    // Placeholders show only while nothing is listed yet, so a reload keeps the existing cards
    // visible.
    if (loading && schools.isEmpty()) NativeLoading(3)
    for (school in schools) {
        val id = school.id
        // A null selected never equals an id, so no card is highlighted.
        val isActive = id == selected
        val handleClick = { onSelect(school) }
        NativeCard(
            onClick = handleClick,
            padding = PaddingValues(12.dp),
            borderColor = if (isActive) NativePalette.blue else null,
        ) {
            NativeSchoolCardContent(school, isActive)
        }
    }
    if (!loading && schools.isEmpty()) {
        // Falls back to a default message when emptyHint is null.
        Text(
            emptyHint ?: "Aucun établissement trouvé.",
            Modifier.fillMaxWidth().padding(top = 8.dp),
            color = NativePalette.muted,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
    }
}
