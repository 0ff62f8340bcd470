/*
 * Shows a searchable, category-filtered library of teaching resources loaded through EduApiClient,
 * and lets users with publishing rights add a YouTube video. ResourcesScreen holds all the state.
 * Tapping a row stores it in reader, which swaps the list for a scaffold around ResourceViewer,
 * and adding swaps in AddYoutubeScreen instead. The list reloads whenever the category, the search
 * text or refreshBump changes, and AddYoutubeScreen bumps that counter through onAdded after a
 * successful publish. ResourceViewer shows images inline and hands every resource, image or not,
 * to the device through the platform URI handler.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.OndemandVideo
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.SubcomposeAsyncImage
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.ResourceDto
import com.dortarel.edumanage.ui.components.EduAutoBanner
import com.dortarel.edumanage.ui.components.EduCard
import com.dortarel.edumanage.ui.components.EduChip
import com.dortarel.edumanage.ui.components.EduEmptyState
import com.dortarel.edumanage.ui.components.EduListRow
import com.dortarel.edumanage.ui.components.EduPrimaryButton
import com.dortarel.edumanage.ui.components.EduScreenScaffold
import com.dortarel.edumanage.ui.components.EduSearchField
import com.dortarel.edumanage.ui.components.EduSectionTitle
import com.dortarel.edumanage.ui.components.EduSkeletonList
import com.dortarel.edumanage.ui.components.eduTextFieldColors
import com.dortarel.edumanage.ui.theme.EduColors
import kotlinx.coroutines.launch
import org.koin.compose.getKoin

// ── Visionneuse de ressources ─────────────────────────────────────────────────

/**
 * Visionneuse d'une ressource :
 *  - image → affichée directement au-dessus de la fiche
 *  - YouTube / PDF / autre fichier → ouverture dans l'application adaptée de l'appareil
 */
@Composable
private fun ResourceViewer(resource: ResourceDto) {
    // The handler comes from the composition, so opening uses whatever app the platform resolves
    // for the URL.
    val uriHandler = LocalUriHandler.current
    // Keyed on the URL, so an error left from one resource is cleared when a different resource is
    // shown.
    var openError by remember(resource.url) { mutableStateOf<String?>(null) }
    // The YouTube check comes first: a youtube source never counts as an image, even with typeMime
    // "image/jpeg".
    val isYoutube = resource.sourceType == "youtube"
    val isImage = !isYoutube && resource.typeMime.startsWith("image/")

    // Only images get an inline preview. The loading and error slots keep a fixed 220dp box so the
    // card below does not jump while the image loads.
    if (isImage) {
        SubcomposeAsyncImage(
            model = resource.url,
            contentDescription = resource.titre.ifBlank { "Ressource" },
            modifier = Modifier.fillMaxWidth().heightIn(min = 220.dp).clip(RoundedCornerShape(16.dp)),
            loading = { Box(Modifier.fillMaxWidth().height(220.dp), Alignment.Center) { CircularProgressIndicator(Modifier.size(28.dp)) } },
            error = { Box(Modifier.fillMaxWidth().height(220.dp), Alignment.Center) {
                // A failed load shows a muted icon in place of the image, and the card and open
                // button still render below it.
                Icon(Icons.Outlined.Image, null, tint = EduColors.textMuted, modifier = Modifier.size(32.dp)) } },
            contentScale = ContentScale.Fit,
        )
    }
    EduCard {
        // Blank titles fall back to "Ressource", the same fallback the list row and the viewer
        // scaffold use.
        Text(resource.titre.ifBlank { "Ressource" }, color = EduColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        if (resource.description.isNotBlank()) {
            Text(resource.description, color = EduColors.textSecondary, fontSize = 13.sp)
        }
        Text(
            text = when {
                isYoutube                          -> "Vidéo YouTube : elle s'ouvre dans l'application YouTube ou le lecteur de votre appareil."
                resource.typeMime.contains("pdf")  -> "Document PDF : il s'ouvre dans votre lecteur PDF."
                isImage                            -> "Image affichée ci-dessus."
                else                               -> "Ce fichier s'ouvre dans l'application adaptée de votre appareil."
            },
            color = EduColors.textMuted, fontSize = 12.sp,
        )
        // Shows the error from the last open attempt, just above the button that can retry it.
        openError?.let { Text(it, color = EduColors.red, fontSize = 12.sp) }
        // The click clears openError first so that a successful retry removes the old message. Any
        // exception thrown by openUri is turned into a message instead of escaping the click.
        EduPrimaryButton(
            text = "Ouvrir la ressource",
            icon = Icons.Outlined.OpenInNew,
            onClick = {
                openError = null
                try { uriHandler.openUri(resource.url) } catch (_: Exception) {
                    openError = "Aucune application ne peut ouvrir cette ressource."
                }
            },
        )
    }
}

// ── Écran bibliothèque ────────────────────────────────────────────────────────

private fun resourceIcon(r: ResourceDto): ImageVector = when {
    // Uses the same precedence as the viewer: YouTube first, then PDF. Everything else, images
    // included, gets the book icon.
    r.sourceType == "youtube" -> Icons.Outlined.OndemandVideo
    r.typeMime.contains("pdf") -> Icons.Outlined.PictureAsPdf
    else -> Icons.Outlined.MenuBook
}

/** Bibliothèque virtuelle. */
@Composable
fun ResourcesScreen(onBack: () -> Unit) {
    val koin = getKoin()
    // The client is resolved from Koin once and kept across recompositions.
    val client = remember { koin.get<EduApiClient>() }
    val scope = rememberCoroutineScope()
    var resources by remember { mutableStateOf<List<ResourceDto>>(emptyList()) }
    var categories by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    var canPublish by remember { mutableStateOf(false) }
    var categorie by remember { mutableStateOf("") }
    var query by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(true) }
    // This counter is used only as an effect key. Incrementing it forces a reload with the same
    // filters.
    var refreshBump by remember { mutableStateOf(0) }
    var reader by remember { mutableStateOf<ResourceDto?>(null) }
    var adding by remember { mutableStateOf(false) }
    var banner by remember { mutableStateOf<String?>(null) }

    // A change to any key cancels the running load and starts a new one, so each edit of the
    // search text sends a fresh request.
    LaunchedEffect(categorie, query, refreshBump) {
        loading = true
        // On failure, the previous resources, categories and canPublish stay as they were, and
        // only loading is reset.
        client.resourcesList(categorie, query).onSuccess { r ->
            resources = r.resources
            // Each category is kept as a key/label pair: the key is sent as the filter and the
            // label is shown on the chip.
            categories = r.categories.map { it.key to it.label }
            canPublish = r.canPublish
        }
        loading = false
    }

    // La visionneuse remplace l'écran de liste.
    reader?.let { res ->
        EduScreenScaffold(
            title = res.titre.ifBlank { "Ressource" },
            onBack = { reader = null },
            subtitle = res.categorie,
        ) {
            // A resource with a blank URL has nothing to open, so an empty state replaces the
            // viewer.
            if (res.url.isBlank()) {
                EduEmptyState("Indisponible", "Cette ressource n'a pas de contenu accessible.", Icons.Outlined.MenuBook)
            } else {
                ResourceViewer(res)
            }
        }
        // The effect above this return stays in composition with unchanged keys, so closing the
        // viewer brings back the list and filters without reloading.
        return
    }

    // Formulaire de publication d'une vidéo YouTube
    if (adding) {
        // onAdded closes the form, sets the confirmation banner and bumps refreshBump so the new
        // video appears in the list.
        AddYoutubeScreen(
            client = client,
            onBack = { adding = false },
            onAdded = {
                adding = false
                banner = "Vidéo ajoutée."
                refreshBump++
            },
        )
        return
    }

    EduScreenScaffold(title = "Ressources", onBack = onBack, subtitle = "Bibliothèque virtuelle") {
        // Closing the banner clears the message so it is not shown again.
        EduAutoBanner(banner) { banner = null }

        // canPublish starts false and is set only by a successful load, so the button never shows
        // before the server allows it.
        if (canPublish) {
            EduPrimaryButton("Publier une vidéo", onClick = { adding = true }, icon = Icons.Filled.Add)
        }

        // Filtres par catégorie
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // An empty string means no category filter, so "Toutes" is the selected chip whenever
            // categorie is empty.
            EduChip("Toutes", categorie == "", onClick = { categorie = "" })
            categories.forEach { (key, label) ->
                EduChip(label, categorie == key, onClick = { categorie = key })
            }
        }

        EduSearchField(query, { query = it }, placeholder = "Rechercher une ressource…")

        if (loading) {
            // The skeleton replaces the list during every reload, including reloads caused by
            // search edits.
            EduSkeletonList(6)
        } else if (resources.isEmpty()) {
            EduEmptyState("Aucune ressource", "Aucune ressource pédagogique publiée pour le moment.", Icons.Outlined.MenuBook)
        } else {
            EduSectionTitle("Ressources", count = resources.size.toString())
            resources.forEach { r ->
                EduListRow(
                    title = r.titre.ifBlank { "Ressource" },
                    subtitle = listOf(r.categorie, r.description).filter { it.isNotBlank() }.joinToString(" · "),
                    icon = resourceIcon(r),
                    accent = if (r.sourceType == "youtube") EduColors.red else EduColors.primary,
                    onClick = { reader = r },
                )
            }
        }
    }
}

/** Formulaire de publication d'une vidéo YouTube. */
@Composable
private fun AddYoutubeScreen(client: EduApiClient, onBack: () -> Unit, onAdded: () -> Unit) {
    // The form fields are local to this screen and start empty each time the form is opened.
    val scope = rememberCoroutineScope()
    var url by remember { mutableStateOf("") }
    var titre by remember { mutableStateOf("") }
    var desc by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    var errMsg by remember { mutableStateOf<String?>(null) }

    EduScreenScaffold(title = "Publier une vidéo", onBack = onBack, subtitle = "Ressource pédagogique") {
        errMsg?.let {
            EduCard(padding = PaddingValues(12.dp)) {
                Text(it, color = EduColors.red, fontSize = 13.sp)
            }
        }
        OutlinedTextField(url, { url = it }, label = { Text("Lien YouTube") },
            shape = RoundedCornerShape(14.dp), singleLine = true, colors = eduTextFieldColors(),
            modifier = Modifier.fillMaxWidth())
        OutlinedTextField(titre, { titre = it }, label = { Text("Titre") },
            shape = RoundedCornerShape(14.dp), singleLine = true, colors = eduTextFieldColors(),
            modifier = Modifier.fillMaxWidth())
        OutlinedTextField(desc, { desc = it }, label = { Text("Description (facultatif)") },
            shape = RoundedCornerShape(14.dp), minLines = 2, colors = eduTextFieldColors(),
            modifier = Modifier.fillMaxWidth())
        Text("La vidéo sera visible par les élèves dans la bibliothèque virtuelle.",
            color = EduColors.textMuted, fontSize = 12.sp)
        EduPrimaryButton(
            text = if (saving) "Publication…" else "Publier",
            icon = Icons.Filled.Add,
            loading = saving,
            enabled = url.isNotBlank() && titre.isNotBlank() && !saving,
            onClick = {
                saving = true
                scope.launch {
                    // Inputs are trimmed before sending, and the resource type is always "video".
                    client.resourcesAddYoutube(url.trim(), titre.trim(), "video", desc.trim())
                        .onSuccess { r -> if (r.success) onAdded() else errMsg = r.error.ifBlank { "Échec." } }
                        .onFailure { errMsg = it.message ?: "Échec." }
                    // saving is reset after either outcome. On success, onAdded has already asked
                    // the parent to remove this screen.
                    saving = false
                }
            },
        )
    }
}
