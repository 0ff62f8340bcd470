/*
 * Loads the school rules articles and the user's signature status from EduApiClient, shows them in
 * a scrollable list of collapsible cards, and lets a student or parent sign the engagement through
 * a confirmation dialog. All screen state lives in remembered variables inside EngagementScreen,
 * which are shared by the local reload function, the sign dialog and the list items. reload runs
 * once on first composition, from the refresh button and after every sign attempt. Each article is
 * drawn by ArticleCard, whose accent colour comes from parseEngagementHexColor with a theme
 * fallback.
 */
package com.dortarel.edumanage.ui.screens.engagement

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.Draw
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Gavel
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.EngagementArticleDto
import com.dortarel.edumanage.data.network.EngagementArticlesResponse
import com.dortarel.edumanage.data.network.EngagementStatusResponse
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.ui.components.EduCard
import com.dortarel.edumanage.ui.components.EduEmptyState
import com.dortarel.edumanage.ui.components.EduScreenScaffold
import com.dortarel.edumanage.ui.components.EduSectionCard
import com.dortarel.edumanage.ui.components.EduSkeletonList
import com.dortarel.edumanage.ui.components.EduStatusPill
import com.dortarel.edumanage.ui.components.RefreshIconButton
import com.dortarel.edumanage.ui.components.uniqueItems
import com.dortarel.edumanage.ui.screens.menuIcon
import com.dortarel.edumanage.ui.theme.EduColors
import kotlinx.coroutines.launch
import org.koin.compose.getKoin

/**
 * Écran **Règlement intérieur & engagement** : lecture des articles du règlement
 * (repliables) et signature de l'engagement en ligne par l'élève ou le parent.
 */
@Composable
fun EngagementScreen(onBack: () -> Unit) {
    val koin = getKoin()
    // The client and preferences are looked up in Koin once and remembered, so recompositions
    // reuse the same instances instead of resolving them again.
    val client: EduApiClient = remember { koin.get() }
    val prefs: AppPreferences = remember { koin.get() }
    val scope = rememberCoroutineScope()

    // A null role becomes an empty string, which matches neither "student" nor "parent", so such
    // users see the rules but get no signing controls.
    val role = (prefs.userRole ?: "").lowercase()            // élève / parent -> signature en ligne
    val isStudentOrParent = role == "student" || role == "parent"

    // A null articlesResp means no article list has loaded yet. The branches of the main when
    // block below depend on that null check.
    var articlesResp by remember { mutableStateOf<EngagementArticlesResponse?>(null) }
    var statusResp by remember { mutableStateOf<EngagementStatusResponse?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var showSignDialog by remember { mutableStateOf(false) }
    var signing by remember { mutableStateOf(false) }
    var signError by remember { mutableStateOf<String?>(null) }
    var parentName by remember { mutableStateOf("") }
    var expanded by remember { mutableStateOf(setOf<Int>()) }   // articles déployés
    var readTracked by remember { mutableStateOf(setOf<Int>()) } // « marqués comme lus » (local)

    // Fetches articles and then status one after the other in the screen's coroutine scope. Each
    // response is stored only on success, so a failed refresh keeps the previously shown data.
    fun reload() {
        loading = true
        scope.launch {
            val a = client.engagementArticles()
            val s = client.engagementStatus()
            a.onSuccess { articlesResp = it }
            s.onSuccess { statusResp = it }
            // The articles error takes precedence over the status error. When both calls succeed
            // this resets error to null, which clears a message left by an earlier failed load.
            error = a.exceptionOrNull()?.message ?: s.exceptionOrNull()?.message
            loading = false
        }
    }
    // Keyed on Unit so the initial load runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { reload() }

    val eng = statusResp?.engagement
    // Done is true only when the signature flag for the current role is exactly true. A missing
    // status, a missing engagement or any other role all give false.
    val done = when (role) {
        "student" -> eng?.signatureEleve == true
        "parent" -> eng?.signatureParent == true
        else -> false
    }

    // The dialog stays open after a failed signature so that signError can be shown inside it. It
    // closes only on a successful response with ok set, or when the user dismisses it.
    if (showSignDialog) {
        AlertDialog(
            onDismissRequest = { showSignDialog = false },
            confirmButton = {
                TextButton(
                    enabled = !signing && (role != "parent" || parentName.isNotBlank()),
                    onClick = {
                        signing = true
                        signError = null
                        scope.launch {
                            // Only a parent sends a typed name; a student signs with null. The
                            // confirm button above is disabled while a request runs, and for a
                            // parent it is also disabled while the name is blank.
                            client.engagementSign(if (role == "parent") parentName else null)
                                .onSuccess { r ->
                                    if (r.ok) showSignDialog = false else signError = "La signature n'a pas pu être enregistrée."
                                    // If the sign response carries no status, the previous status
                                    // is kept rather than being cleared to null.
                                    statusResp = r.status ?: statusResp
                                }
                                .onFailure { signError = it.message ?: "La signature n'a pas pu être enregistrée." }
                            // Signing is reset and the data reloaded whether the request succeeded
                            // or failed, so the header and button reflect the server's status
                            // after every attempt.
                            signing = false
                            reload()
                        }
                    },
                ) { Text(if (signing) "Validation…" else "Confirmer la signature") }
            },
            dismissButton = { TextButton(onClick = { showSignDialog = false }) { Text("Annuler") } },
            title = {
                Text(
                    if (role == "parent") "Signer en tant que parent" else "Signer l'engagement",
                    fontWeight = FontWeight.Bold,
                )
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        "En signant, vous confirmez avoir lu et accepté le règlement d'ordre intérieur de l'établissement.",
                        color = EduColors.TextSecondary, fontSize = 13.sp,
                    )
                    // The name field appears only for parents, which matches the name check in the
                    // confirm button's enabled condition.
                    if (role == "parent") {
                        OutlinedTextField(
                            value = parentName, onValueChange = { parentName = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Votre nom complet (pour enregistrement)") },
                            singleLine = true,
                        )
                    }
                    signError?.let { Text(it, color = EduColors.Red, fontSize = 12.sp) }
                }
            },
        )
    }

    EduScreenScaffold(
        title = "Règlement & engagement",
        onBack = onBack,
        subtitle = articlesResp?.let { "${it.articles.size} article(s)" },
        false,
        trailing = { RefreshIconButton(onClick = ::reload) },
    ) {
        // Branch order matters. The skeleton shows only when nothing has loaded yet, and the error
        // state only when there is no article list to show. During a refresh that already has
        // data, the existing list stays visible instead of the skeleton.
        when {
            loading && articlesResp == null -> EduSkeletonList(5)
            error != null && articlesResp == null ->
                EduEmptyState("Règlement indisponible", error.orEmpty(), icon = Icons.Outlined.CloudOff)
            articlesResp != null -> {
                // The branch condition has just checked articlesResp for null, and the value is
                // captured once so every item below reads the same response.
                val resp = articlesResp!!
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    contentPadding = PaddingValues(bottom = 16.dp),
                ) {
                    // —— En-tête : état de signature ——————————————————————————
                    item {
                        EduSectionCard {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text("Signature", fontSize = 14.sp, fontWeight = FontWeight.Bold, color = EduColors.TextPrimary)
                                    Text(
                                        when {
                                            // Non-signing roles get a fixed notice. The signed and
                                            // unsigned texts apply only to students and parents.
                                            !isStudentOrParent ->
                                                "Signature réservée aux élèves et parents."
                                            // A blank or missing date falls back to the plain
                                            // signed text. For example, a date "2024" would render
                                            // as "Engagement signé — 2024", while "" would render
                                            // as "Engagement signé.".
                                            done -> eng?.dateSignature?.ifBlank { null }
                                                ?.let { "Engagement signé — $it" }
                                                ?: "Engagement signé."
                                            else -> statusResp?.message?.takeIf { "Non encore signé" in it }
                                                ?: "Vous devez accepter le règlement et signer."
                                        },
                                        color = if (done) EduColors.Green else EduColors.TextSecondary,
                                        fontSize = 12.sp,
                                    )
                                }
                                if (isStudentOrParent) {
                                    EduStatusPill(
                                        text = if (done) "Signé" else "Non signé",
                                        color = if (done) EduColors.Green else EduColors.Red,
                                    )
                                }
                            }
                        }
                    }

                    // —— Bandeau d'introduction (signature encore attendue) ———
                    if (isStudentOrParent && !done) {
                        // This introduction banner is emitted only while a student or parent still
                        // has to sign, so it disappears after the reload that follows a successful
                        // signature.
                        item {
                            Column(
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                                modifier = Modifier.fillMaxWidth()
                                    .background(EduColors.Amber.copy(alpha = 0.12f), RoundedCornerShape(12.dp))
                                    .border(1.dp, EduColors.Amber.copy(alpha = 0.45f), RoundedCornerShape(12.dp))
                                    .padding(12.dp),
                            ) {
                                Text("Comment se fait la signature de l'engagement", fontWeight = FontWeight.Bold, fontSize = 13.sp)
                                Text(
                                    "Lisez d'abord le règlement ci-dessous (articles repliables), puis cliquez sur " +
                                        "« Signer l'engagement » pour enregistrer votre signature en ligne.",
                                    fontSize = 12.sp, color = EduColors.TextSecondary,
                                )
                                Text(
                                    "Signer engage votre responsabilité. En cas de non-respect, des sanctions " +
                                        "peuvent être appliquées.",
                                    fontSize = 11.sp, fontStyle = FontStyle.Italic, fontWeight = FontWeight.Bold, color = EduColors.Red,
                                )
                            }
                        }
                    }

                    // —— Action de signature (élève / parent) —————————————————
                    if (isStudentOrParent) {
                        item {
                            // The item is always emitted for students and parents but draws
                            // nothing once signed. The button is also disabled while a signature
                            // request is in flight.
                            if (!done) {
                                Button(
                                    onClick = { signError = null; showSignDialog = true },
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled = !signing,
                                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                                ) {
                                    Icon(Icons.Outlined.Draw, null, Modifier.size(16.dp))
                                    Spacer(Modifier.width(6.dp)); Text("Signer l'engagement")
                                }
                            }
                        }
                    }

                    // —— Synthèse (catégories + nombre d'articles) ————————————
                    item {
                        // Categories are counted by distinct categorieCode. For example, codes A,
                        // A and B give 2 categories.
                        val categoryCount = resp.articles.map { it.categorieCode }.distinct().size
                        EduSectionCard {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(modifier = Modifier.weight(1f)) {
                                    // The plural "s" is added only above one, so 0 and 1 both read
                                    // as singular, e.g. "0 article" and "1 article" but "2
                                    // articles".
                                    Text(
                                        "${resp.articles.size} article${if (resp.articles.size > 1) "s" else ""}",
                                        fontSize = 13.sp, fontWeight = FontWeight.Bold, color = EduColors.TextPrimary,
                                    )
                                    Text(
                                        "Au titre du règlement d'ordre intérieur",
                                        color = EduColors.TextSecondary, fontSize = 12.sp,
                                    )
                                }
                                Text(
                                    "$categoryCount catégorie${if (categoryCount > 1) "s" else ""}",
                                    color = EduColors.Primary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                                )
                            }
                        }
                    }

                    // —— Articles ——————————————————————————————————————————————
                    if (resp.articles.isEmpty()) {
                        item {
                            EduEmptyState(
                                "Aucun article trouvé",
                                "Le référentiel est vide.",
                                icon = Icons.Outlined.Gavel,
                            )
                        }
                    } else {
                        // Each article is keyed by its id, and that same id is what the expanded
                        // set stores.
                        uniqueItems(resp.articles, { it.id }) { article ->
                            ArticleCard(
                                article = article,
                                isExpanded = article.id in expanded,
                                onToggle = {
                                    expanded = if (article.id in expanded) expanded - article.id else expanded + article.id
                                    if (isStudentOrParent) readTracked = readTracked + article.id
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Carte article repliable. */
@Composable
private fun ArticleCard(
    article: EngagementArticleDto,
    isExpanded: Boolean,
    onToggle: () -> Unit,
) {
    // Any exception while parsing the category colour falls back to EduColors.Primary, so a bad
    // value from the server cannot break the card.
    val accent = runCatching { parseEngagementHexColor(article.categorieCouleur) }
        .getOrDefault(EduColors.Primary)
    // The whole header row is the click target for expanding and collapsing. The body below is
    // animated in and out rather than removed abruptly.
    EduCard(contentPadding = PaddingValues(14.dp), accentColor = accent) {
        // —— En-tête repliable (cliquable) ———————————————————————————
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onToggle),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The icon circle reuses the accent colour at low alpha as its background and at full
            // strength as the icon tint.
            Box(
                modifier = Modifier.size(36.dp).clip(CircleShape)
                    .background(accent.copy(alpha = 0.14f)),
                contentAlignment = Alignment.Center,
            ) {
                // A blank category code is replaced by "gavel" before the menuIcon lookup.
                Icon(menuIcon(article.categorieCode.ifBlank { "gavel" }), null, Modifier.size(18.dp), accent)
            }
            Column(modifier = Modifier.weight(1f)) {
                // A non-blank article number is joined to the title, e.g. number "12" and title
                // "Respect" render as "12 · Respect".
                val numberPrefix = if (!article.numeroArticle.isBlank()) "${article.numeroArticle} · " else ""
                Text(
                    numberPrefix + article.titre, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    color = EduColors.TextPrimary, maxLines = if (isExpanded) Int.MAX_VALUE else 1,
                )
                // A blank category title is omitted entirely rather than leaving an empty text
                // line.
                if (!article.categorieTitre.isBlank())
                    Text(article.categorieTitre, color = EduColors.TextMuted, fontSize = 11.sp)
            }
            // The importance pill appears only for a non-blank level other than "normale", and it
            // is always drawn in red.
            if (!article.niveauImportance.isBlank() && article.niveauImportance != "normale")
                EduStatusPill(article.niveauImportance, EduColors.Red)
            Icon(
                if (isExpanded) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                null, tint = EduColors.TextMuted,
            )
        }
        // —— Contenu déployé de l'article ——————————————————————————————
        AnimatedVisibility(visible = isExpanded, enter = expandVertically(), exit = shrinkVertically()) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each of the three body sections is skipped when its field is null or blank. An
                // expanded article with all three empty therefore shows nothing below the header.
                article.description?.takeIf { it.isNotBlank() }?.let {
                    Text(it, fontSize = 12.sp, color = EduColors.TextSecondary)
                }
                // The full legal text gets its own heading. It is shown only when present,
                // independently of the description.
                article.dispositionLegale?.takeIf { it.isNotBlank() }?.let {
                    Text("📜 Article complet", fontWeight = FontWeight.Bold, fontSize = 11.sp, color = EduColors.TextSecondary)
                    Text(it, fontSize = 12.sp, color = EduColors.TextPrimary)
                }
                // The sanction block is drawn last and with a red heading, so it stands apart from
                // the descriptive text above.
                article.sanctionApplicable?.takeIf { it.isNotBlank() }?.let {
                    Text("⚠ Sanction applicable", fontWeight = FontWeight.Bold, fontSize = 12.sp, color = EduColors.Red)
                    Text(it, fontSize = 12.sp, color = EduColors.TextPrimary)
                }
            }
        }
    }
}

/** Teinte hex (#RRGGBB) -> Color, repli sur 0x2563EB si la valeur est invalide. */
private fun parseEngagementHexColor(hex: String): Color {
    // The hex is normalised to exactly six digits before parsing. "#FFF" becomes "000FFF" and is
    // parsed as 0x000FFF, "#AABBCCDD" keeps only "BBCCDD", and any non-hex digit makes toIntOrNull
    // return null, which selects the fallback.
    val v = hex.removePrefix("#").padStart(6, '0').takeLast(6).toIntOrNull(16) ?: 0x2563EB
    // OR-ing in 0xFF000000 sets the alpha byte to fully opaque, because the parsed value only ever
    // fills the lower 24 bits of the ARGB integer.
    return Color(v or 0xFF000000.toInt())
}
