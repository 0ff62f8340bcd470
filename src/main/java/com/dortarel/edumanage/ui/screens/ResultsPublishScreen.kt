/*
 * Compose screen where an administrator views and edits the settings for publishing results. A
 * LaunchedEffect loads the configuration once into local state, and users who are not admins see
 * an empty state instead of the form. The switches, period chips and message field edit that local
 * state. The save button sends it back through resultsSaveConfig and shows the outcome in a
 * banner. For visible periods, an empty list means every period: it is expanded to all codes on
 * load and collapsed back to empty on save.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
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
import com.dortarel.edumanage.data.network.ResultsPeriodDto
import com.dortarel.edumanage.ui.components.EduAutoBanner
import com.dortarel.edumanage.ui.components.EduCard
import com.dortarel.edumanage.ui.components.EduChip
import com.dortarel.edumanage.ui.components.EduEmptyState
import com.dortarel.edumanage.ui.components.EduPrimaryButton
import com.dortarel.edumanage.ui.components.EduScreenScaffold
import com.dortarel.edumanage.ui.components.EduSectionTitle
import com.dortarel.edumanage.ui.components.EduSkeletonList
import com.dortarel.edumanage.ui.components.eduTextFieldColors
import com.dortarel.edumanage.ui.theme.EduColors

import kotlinx.coroutines.launch

import org.koin.compose.getKoin

@Composable
fun ResultsPublishScreen(onBack: () -> Unit) {
    val koin = getKoin()
    // Wrapped in remember so the client is fetched from Koin once for the life of this
    // composition, not on every recomposition.
    val api = remember { koin.get<EduApiClient>() }
    val scope = rememberCoroutineScope()
    // Starts true so the skeleton shows until the first fetch ends.
    var loading by remember { mutableStateOf(true) }
    // Defaults to false, so if the config request fails the screen shows the restricted-access
    // state once loading ends.
    var admin by remember { mutableStateOf(false) }
    var resultats by remember { mutableStateOf(true) }
    var evaluations by remember { mutableStateOf(true) }
    var bulletins by remember { mutableStateOf(true) }
    var proclamation by remember { mutableStateOf(true) }
    var message by remember { mutableStateOf("") }
    var periodes by remember { mutableStateOf(listOf<ResultsPeriodDto>()) }
    // A snapshot state list, so adding or removing a code recomposes the chips and the count in
    // the section title.
    val visibles = remember { mutableStateListOf<String>() }
    var saving by remember { mutableStateOf(false) }
    var banner by remember { mutableStateOf<String?>(null) }

    // The Unit key runs this load only once, when the screen enters composition.
    LaunchedEffect(Unit) {
        loading = true
        api.resultsConfig().onSuccess { cfg ->
            admin = cfg.isAdmin
            // The server sends these flags as numbers, and only exactly 1 turns a switch on; 0 or
            // any other value shows it off.
            resultats = cfg.config.resultatsActives == 1
            evaluations = cfg.config.evaluationsActives == 1
            bulletins = cfg.config.bulletinsActives == 1
            proclamation = cfg.config.proclamationActives == 1
            message = cfg.config.messageDesactivation
            periodes = cfg.periodes
            visibles.clear()
            // An empty server list means every period is visible
            if (cfg.config.periodesVisibles.isEmpty()) visibles.addAll(cfg.periodes.map { it.code })
            else visibles.addAll(cfg.config.periodesVisibles)
        }
        // Reset whether or not the call succeeded; on failure every field keeps its default.
        loading = false
    }

    EduScreenScaffold(title = "Publication des résultats", onBack = onBack, subtitle = "Administration") {
        when {
            loading -> EduSkeletonList(rows = 6)
            !admin -> EduEmptyState("Accès réservé", "Seule l'administration peut configurer la publication des résultats.", icon = Icons.Outlined.Public)
            else -> {
                // The banner is cleared by setting it back to null.
                EduAutoBanner(banner) { banner = null }
                EduCard(padding = PaddingValues(14.dp)) {
                    ToggleRow("Résultats visibles (global)", resultats) { resultats = it }
                    ToggleRow("Évaluations / relevé de cotes", evaluations) { evaluations = it }
                    ToggleRow("Bulletins", bulletins) { bulletins = it }
                    ToggleRow("Proclamation", proclamation) { proclamation = it }
                }
                // For example, 3 of 5 periods checked shows "3/5"; right after loading an empty
                // server list it shows "5/5".
                EduSectionTitle("Périodes visibles", trailing = "${visibles.size}/${periodes.size}")
                Text("Cochez les périodes dont les résultats sont publiés. Aucune cochée = toutes visibles.", color = EduColors.textMuted, fontSize = 12.sp)
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each chip captures its checked state at composition, and a click adds or
                    // removes its code.
                    periodes.forEach { p ->
                        val on = p.code in visibles
                        // Falls back to the code when the period name is blank.
                        EduChip(p.nom.ifBlank { p.code }, selected = on, onClick = {
                            if (on) visibles.remove(p.code) else visibles.add(p.code)
                        }, accent = EduColors.green)
                    }
                }
                EduSectionTitle("Message si non disponible")
                OutlinedTextField(
                    value = message, onValueChange = { message = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Message") },
                    minLines = 2,
                    shape = RoundedCornerShape(14.dp),
                    colors = eduTextFieldColors(),
                )
                // While saving is true the button is disabled and shows its loading state, so a
                // second request cannot start until the first one ends.
                EduPrimaryButton(
                    text = if (saving) "Enregistrement…" else "Publier / Enregistrer",
                    onClick = {
                        saving = true
                        scope.launch {
                            // With 4 periods and all 4 checked, an empty list is sent; with 3
                            // checked, those 3 codes are sent; with none checked, an empty list is
                            // sent too, which matches the hint that none checked means all
                            // visible.
                            val res = api.resultsSaveConfig(
                                resultatsActives = resultats,
                                evaluationsActives = evaluations,
                                bulletinsActives = bulletins,
                                proclamationActives = proclamation,
                                messageDesactivation = message.trim(),
                                // All periods checked is sent as an empty list (all visible)
                                periodesVisibles = if (visibles.size == periodes.size) emptyList() else visibles.toList(),
                            )
                            // On success the banner shows the server's message, or the default
                            // text when that message is blank; if the message is null the banner
                            // stays null and nothing is shown.
                            if (res.isSuccess) banner = res.getOrNull()?.message?.ifBlank { "Configuration enregistrée." }
                            // On failure the banner shows the exception message, or "Échec." when
                            // there is none.
                            res.onFailure { banner = it.message ?: "Échec." }
                            // Cleared after either outcome, which re-enables the button.
                            saving = false
                        }
                    },
                    enabled = !saving,
                    loading = saving,
                    icon = Icons.Filled.Save,
                )
                Text(
                    "Le conditionnement au paiement des frais s'applique automatiquement (blocage compta). Si l'école n'utilise pas la comptabilité de l'application, activer suffit à publier.",
                    color = EduColors.textMuted, fontSize = 12.sp,
                )
            }
        }
    }
}

/**
 * A stateless switch row: the caller owns the value and updates it through onChange.
 */
@Composable
private fun ToggleRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
        // Weight 1 lets the label take the remaining width and wrap, keeping the switch at the
        // right edge.
        Text(label, color = EduColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange, colors = SwitchDefaults.colors(checkedTrackColor = EduColors.green))
    }
}
