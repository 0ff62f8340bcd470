/*
 * Loads one section's detail from the API for each sectionId and shows it as a lazy list: a hero
 * with the section's score and counts, then the niveaux with each one's share of the section's
 * pupils, then the salles with their pupil counts. The screen holds two state values, the response
 * and an error message. The response takes precedence over the error, and a skeleton shows while
 * neither is set. Helpers at the end turn the section's colour text into a Color and round scores
 * to one decimal.
 */
package com.dortarel.edumanage.ui.screens.complexe

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.MeetingRoom
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dortarel.edumanage.data.network.ComplexeNiveauDto
import com.dortarel.edumanage.data.network.ComplexeSalleDto
import com.dortarel.edumanage.data.network.ComplexeSectionDetailResponse
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.ui.components.EduCard
import com.dortarel.edumanage.ui.components.EduEmptyState
import com.dortarel.edumanage.ui.components.EduGradientHero
import com.dortarel.edumanage.ui.components.EduListRow
import com.dortarel.edumanage.ui.components.EduScreenScaffold
import com.dortarel.edumanage.ui.components.EduSectionTitle
import com.dortarel.edumanage.ui.components.EduSkeletonList
import com.dortarel.edumanage.ui.components.EduStatusPill
import com.dortarel.edumanage.ui.components.EduValueBar
import com.dortarel.edumanage.ui.components.FadeInUp
import com.dortarel.edumanage.ui.theme.EduColors
import java.util.Locale
import org.koin.compose.getKoin

/** Page d'une section : hero (moyenne / réussite), niveaux et salles. */
@Composable
fun ComplexeSectionDetailScreen(sectionId: Int, onBack: () -> Unit) {
    val koin = getKoin()
    // Resolved from Koin once and kept across recompositions.
    val api = remember { koin.get<EduApiClient>() }
    var data by remember { mutableStateOf<ComplexeSectionDetailResponse?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on sectionId, so a new id cancels the running request and fetches again; the result
    // fills either data or error.
    LaunchedEffect(sectionId) {
        api.complexeSectionDetail(sectionId)
            .onSuccess { data = it }
            .onFailure { error = it.message ?: "Impossible de charger la section." }
    }
    // Copied to a local val because a delegated state property cannot be smart-cast to non-null
    // inside the when and the list builder.
    val response = data
    EduScreenScaffold(
        title = response?.section?.libelle ?: "Section",
        onBack = onBack,
        subtitle = response?.annee,
        scrollable = false,
    ) {
        when {
            // weight(1f) makes the list fill the height left in the scaffold's column, and the
            // list scrolls on its own.
            response != null -> LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentPadding = PaddingValues(bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item { ComplexeSectionDetailItem(response) }
                item { ComplexeSectionNiveauxTitle(response) }
                // One card per niveau and one row per salle; an empty list leaves only its title.
                items(response.niveaux) { ComplexeNiveauItem(it, response) }
                item { ComplexeSectionSallesTitle(response) }
                items(response.salles) { ComplexeSalleItem(it) }
            }
            // The branch runs only when error is non-null; orEmpty() is there because the
            // delegated property is not smart-cast.
            error != null -> EduEmptyState(title = "Section indisponible", message = error.orEmpty(), icon = Icons.Outlined.CloudOff)
            else -> EduSkeletonList(count = 5)
        }
    }
}

@Composable
private fun LazyItemScope.ComplexeSectionDetailItem(response: ComplexeSectionDetailResponse) {
        // Falls back to the primary colour when the section colour cannot be parsed
        val sectionColor = runCatching { parseHexColor(response.section.couleur) }
            .getOrDefault(EduColors.primary)
        FadeInUp(delayMs = 0) {
            // The value shows moyenne if present, else tauxReussite, else a dash, so a moyenne of
            // 12.0 reads "12%" and 12.34 reads "12.3%". The kind "appreciations" changes only the
            // subtitle.
            EduGradientHero(
                title = response.section.structureNom.ifBlank { "Section" },
                value = response.section.moyenne?.let { "${it.formatUsd()}%" }
                    ?: response.section.tauxReussite?.let { "${it.formatUsd()}%" }
                    ?: "—",
                subtitle = if (response.section.kind == "appreciations") "TB/B" else "Moyenne / réussite",
                icon = Icons.Filled.Layers,
                gradient = listOf(sectionColor, sectionColor.copy(alpha = 0.75f), EduColors.primary),
                stats = listOf(
                    "Niveaux" to response.section.niveaux.toString(),
                    "Classes" to response.section.classes.toString(),
                    "Élèves" to response.section.eleves.toString(),
                ),
            )
        }
}

@Composable
private fun LazyItemScope.ComplexeSectionNiveauxTitle(response: ComplexeSectionDetailResponse) {
        // The count is the number of niveaux in the response, passed as text.
        EduSectionTitle("Niveaux", count = response.niveaux.size.toString())
}

@Composable
private fun LazyItemScope.ComplexeNiveauItem(n: ComplexeNiveauDto, response: ComplexeSectionDetailResponse) {
        // Each niveau card also gets the whole response, not just its own entry.
        EduCard(
            padding = PaddingValues(14.dp),
            content = { ComplexeNiveauBar(n, response) },
        )
}

@Composable
private fun ColumnScope.ComplexeNiveauBar(niveau: ComplexeNiveauDto, response: ComplexeSectionDetailResponse) {
        EduValueBar(
            label = niveau.libelle,
            value = "${niveau.eleves}",
            progress = if (response.section.eleves > 0) {
                // This niveau's share of the section's pupils: 30 of 120 gives 0.25. When the
                // section has zero pupils, the bar is empty instead of dividing by zero.
                niveau.eleves.toFloat() / response.section.eleves.toFloat()
            } else 0f,
            color = EduColors.primary,
            subtitle = "${niveau.classes} classe(s)",
        )
}

@Composable
internal fun LazyItemScope.ComplexeSectionSallesTitle(response: ComplexeSectionDetailResponse) {
        // The salle count is passed as trailing here, while the niveaux title passes its count as
        // count.
        EduSectionTitle(
            title = "Salles",
            trailing = response.salles.size.toString(),
        )
}

@Composable
private fun LazyItemScope.ComplexeSalleItem(s: ComplexeSalleDto) {
        // A blank niveau gives no caption rather than an empty line.
        EduListRow(
            title = s.nomSalle,
            caption = s.niveau.takeIf { it.isNotBlank() },
            icon = Icons.Filled.MeetingRoom,
            accent = EduColors.cyan,
            trailing = { ComplexeSalleStatusPill(s) },
        )
}

/**
 * Internal, so it can be used elsewhere in the module; 28 pupils shows as "28 él.".
 */
@Composable
internal fun ComplexeSalleStatusPill(salle: ComplexeSalleDto) {
        EduStatusPill(
            label = "${salle.eleves} él.",
            color = EduColors.cyan,
        )
}

/** "#1d4ed8" or "1d4ed8" as an opaque colour; text that is not hex throws. */
internal fun parseHexColor(hex: String): Color = Color(0xFF000000.toInt() or hex.removePrefix("#").toInt(16))

/** One decimal at most: 12.0 gives "12", 12.34 gives "12.3". */
internal fun Double.formatUsd(): String =
    if (this % 1.0 == 0.0) toLong().toString() else String.format(Locale.ROOT, "%.1f", this)
