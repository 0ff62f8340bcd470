/*
 * Renders a search card that steers the user to portal actions. While the query is blank it shows
 * a scrolling row of suggested shortcut pills. Once the user types, it shows a ranked list of at
 * most four matching actions. The query lives in saveable state, so it survives recreation.
 * Matching joins each action's title with extra words from PORTAL_KEYWORDS, passes the result
 * through normalizeSearch, and ranks it with SmartMenu.score against SmartMenu.terms of the query.
 * The logout action never appears as a pill or a result.
 */
package com.dortarel.edumanage.ui.native_

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Extra search words matched against each portal action, keyed by action title.
private val PORTAL_KEYWORDS = mapOf(
    "Mes évaluations" to "note cote point evaluation interrogation examen devoir moyenne",
    "Vérification des résultats" to "resultat bulletin proclamation reussite echec pourcentage place classement deliberation",
    "Situation financière" to "paiement frais minerval dette solde reste payer comptabilite argent finance",
    "Factures & reçus" to "facture recu paiement preuve quittance",
    "Mon horaire" to "horaire emploi temps cours jour aujourd demain lecon",
    "Communiqués" to "communique annonce information nouvelle avis reunion",
    "Messagerie" to "message ecrire ecole contacter discuter",
    "Ma discipline" to "discipline conduite sanction incident absence retard comportement",
    "Ma bibliothèque" to "livre bibliotheque pret lecture",
    "Ma carte d'élève" to "carte badge qr identite",
    "Carte d'élève" to "carte badge qr identite",
    "Mon macaron" to "macaron badge",
    "Mon profil" to "profil compte mot passe photo identite",
)

/**
 * Suggestions are matched to actions by exact title, so a suggestion that differs by a single
 * character, or one naming the logout action, produces no pill.
 */
@Composable
fun PortalAssistant(
    actions: List<NativeAction>,
    suggestions: List<String>,
    modifier: Modifier = Modifier,
) {
    // rememberSaveable keeps the query across configuration changes, and whether it is blank alone
    // decides which branch renders below.
    var search by rememberSaveable { mutableStateOf("") }
    // The logout action is excluded by comparing title strings, so changing that action's title
    // would let it show up in pills and results.
    val reachable = actions.filter { it.title != "Se déconnecter" }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(Brush.linearGradient(listOf(NativePalette.soft(NativePalette.purple), NativePalette.soft(NativePalette.blue))))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(
                modifier = Modifier.size(30.dp).clip(RoundedCornerShape(10.dp)).background(Brush.linearGradient(listOf(NativePalette.purple, NativePalette.blue))),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Rounded.AutoAwesome, null, modifier = Modifier.size(17.dp), tint = Color.White)
            }
            Column {
                Text("Votre assistant", color = NativePalette.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text("Que cherchez-vous aujourd'hui ?", color = NativePalette.muted, fontSize = 12.sp)
            }
        }

        NativeSearchField(
            value = search,
            onValueChange = { search = it },
            placeholder = "Ex. : mes résultats, ce qu'il reste à payer…",
        )

        // isBlank treats whitespace-only input as empty, so typing just spaces keeps the pills
        // instead of running a search.
        if (search.isBlank()) {
            // mapNotNull keeps the suggestions' order and silently drops titles with no reachable
            // action. If two actions share a title, firstOrNull picks the earlier one in the list.
            val pills = suggestions.mapNotNull { title -> reachable.firstOrNull { it.title == title } }
            // horizontalScroll lets any number of pills run off the side instead of wrapping, and
            // the label's softWrap = false keeps each pill on one line.
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A pill click runs the action directly without touching search, which is already
                // blank in this branch.
                pills.forEach { action ->
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(NativePalette.surface)
                            .clickable(role = Role.Button, onClick = action.onClick)
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Icon(action.icon, null, modifier = Modifier.size(16.dp), tint = NativePalette.ink(action.color))
                        Text(action.title, color = NativePalette.text, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, softWrap = false)
                    }
                }
            }
        } else {
            val terms = SmartMenu.terms(search)
            val scored = reachable.map { action ->
                val hidden = PORTAL_KEYWORDS[action.title].orEmpty()
                // The title and its keywords are normalized together into one string for scoring.
                // A title absent from PORTAL_KEYWORDS contributes only its own words.
                val haystack = normalizeSearch("${action.title} $hidden")
                // When terms is empty, every score is 0.0, so every action is filtered out below
                // and the not-found message appears.
                action to if (terms.isEmpty()) 0.0 else SmartMenu.score(terms, action.title, haystack)
            }
            // Only positive scores survive, and sortedByDescending is stable, so equal scores keep
            // the order of actions. For example, scores Messagerie 2.0, Communiqués 3.5 and Mon
            // profil 0.0 give [Communiqués, Messagerie].
            val results = scored.filter { it.second > 0.0 }.sortedByDescending { it.second }.map { it.first }

            // The message repeats the raw query as typed, not the normalized terms.
            if (results.isEmpty()) {
                Text(
                    text = "Je n'ai rien trouvé pour « $search ». Essayez : résultats, paiement, horaire, communiqués.",
                    color = NativePalette.muted,
                    fontSize = 12.sp,
                )
            }
            // Only the four best matches are shown, and any others are dropped. A click clears the
            // query before running the action, so the card is back on its pills afterwards.
            results.take(4).forEach { action ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(NativePalette.surface)
                        .clickable(role = Role.Button) { search = ""; action.onClick() }
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    NativeIcon(action.icon, action.color, modifier = Modifier.size(34.dp))
                    // weight(1f) gives the title all leftover width, which pins the chevron to the
                    // right edge even for short titles.
                    Text(action.title, modifier = Modifier.weight(1f), color = NativePalette.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Icon(Icons.Rounded.ChevronRight, null, tint = NativePalette.muted)
                }
            }
        }
    }
}
