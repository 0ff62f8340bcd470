/*
 * Works out the school's public website address and shows the site either in the phone's browser
 * or in an in-app browser. rememberSchoolWebsiteUrl computes the address once and returns null
 * when none is usable. SchoolWebsiteScreen uses it to show an "unavailable" dialog, the
 * SchoolWebsiteChooser dialog, or SchoolWebsiteBrowser once local state records the in-app choice.
 * SchoolLibrary3DScreen reuses the same address, builds a sub-page with schoolSitePage and opens
 * the browser directly. Inside the browser, one WebNavigator is shared by the web view, the
 * toolbar and the back handler, so every action works on the page currently shown.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.config.ConfigStore
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.platform.ShareHelper
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.nav.PlatformBackHandler
import com.dortarel.edumanage.ui.web.PlatformWebView
import com.dortarel.edumanage.ui.web.WebNavigator

import org.koin.compose.getKoin

const val LIBRARY_3D_NATIVE = "Visite 3D de la biblioth\u00e8que"
/**
 * Used as the chooser dialog's title.
 */
const val SCHOOL_WEBSITE_NATIVE = "Site web de l'\u00e9cole"

/**
 * "Site web de l'établissement" — la vitrine publique de l'école.
 *
 * L'URL vient du branding en cache (champ site_url, filtré par safeUrl).
 * À défaut, on retombe sur Config.url_public, acceptée seulement en https.
 *
 * L'enseignant choisit son mode d'ouverture à chaque affichage : la vue
 * intégrée à l'application ou le navigateur du téléphone.
 */
@Composable
fun rememberSchoolWebsiteUrl(): String? {
    // The Koin instance is taken here, in composable scope, because remember's calculation lambda
    // is not composable and cannot call getKoin itself.
    val koin = getKoin()
    // There are no keys, so the address is computed once while the caller stays in composition. A
    // later branding or config change is only picked up after the screen is left and reopened.
    return remember {
        val api: EduApiClient = koin.get()
        // Any exception from the branding cache becomes null, so a failure falls through to the
        // config fallback instead of crashing the screen.
        val branding = runCatching { api.cachedBranding() }.getOrNull()
        // If branding exists but safeUrl rejects siteUrl and returns null, the config fallback is
        // still tried.
        val fromBranding = branding?.let { b -> b.safeUrl(b.siteUrl) }
        fromBranding ?: koin.get<ConfigStore>().load()?.urlPublic
            ?.trim()?.takeIf { it.startsWith("https://") }
    }
}

/**
 * The dialog has no confirm button on purpose: the two ChoiceRows are the actions and "Fermer"
 * only dismisses. The caller decides what dismissal means.
 */
@Composable
fun SchoolWebsiteChooser(
    url: String,
    schoolName: String,
    onInApp: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The handler is read during composition so the click lambda below can use it outside
    // composition.
    val uri = LocalUriHandler.current
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Fermer") } },
        icon = { Icon(Icons.Rounded.Language, null, tint = NativePalette.blue) },
        title = { Text(SCHOOL_WEBSITE_NATIVE, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // A blank school name is replaced by a generic phrase so the question never ends
                // with an empty name.
                Text(
                    "Comment voulez-vous ouvrir le site de ${schoolName.ifBlank { "votre école" }} ?",
                    fontSize = 14.sp,
                )
                // The full address is shown on a single line and cut with an ellipsis, so long
                // addresses do not stretch the dialog.
                Text(
                    url,
                    color = NativePalette.muted,
                    fontSize = 12.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // onInApp runs before onDismiss. In SchoolWebsiteScreen this sets inApp to true
                // first, so the dismiss guard sees it and does not call onBack.
                ChoiceRow(
                    vector = Icons.Rounded.PhoneAndroid,
                    title = "Dans l'application",
                    subtitle = "Navigateur intégré, retour en un geste",
                    color = NativePalette.blue,
                    onClick = { onInApp(); onDismiss() },
                )
                // Here dismissal comes first, and in SchoolWebsiteScreen it leaves the screen
                // because inApp is still false. Any exception from openUri is then swallowed, so
                // failing to open a browser shows no error.
                ChoiceRow(
                    vector = Icons.AutoMirrored.Rounded.OpenInNew,
                    title = "Navigateur du téléphone",
                    subtitle = "Chrome ou votre navigateur habituel",
                    color = NativePalette.green,
                    onClick = { onDismiss(); runCatching { uri.openUri(url) } },
                )
            }
        },
    )
}

/**
 * A rounded, tinted row with a coloured circular icon badge and two lines of text. The whole row
 * is one clickable target with the Button role.
 */
@Composable
private fun ChoiceRow(
    vector: ImageVector,
    title: String,
    subtitle: String,
    color: Color,
    onClick: () -> Unit,
) {
    // clip comes before background and clickable so both the fill and the ripple follow the
    // rounded corners. padding comes after clickable, so the padded area can be tapped too.
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
        .background(NativePalette.soft(color)).clickable(role = Role.Button, onClick = onClick)
        .padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(40.dp).clip(CircleShape).background(color),
            contentAlignment = Alignment.Center) {
            Icon(vector, null, modifier = Modifier.size(20.dp), tint = Color.White)
        }
        // The weight lets the text take all the width left after the badge.
        Column(Modifier.weight(1f)) {
            Text(title, color = NativePalette.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = NativePalette.muted, fontSize = 12.sp)
        }
    }
}

/**
 * The screen has three states, chosen in order: no address gives an error dialog, no choice yet
 * gives the chooser, and an in-app choice gives the browser.
 */
@Composable
fun SchoolWebsiteScreen(onBack: () -> Unit) {
    val koin = getKoin()
    val url = rememberSchoolWebsiteUrl()
    // The school name is read once from config. A missing config or name gives an empty string,
    // which the chooser and browser replace with generic wording.
    val schoolName = remember { koin.get<ConfigStore>().load()?.ecoleNom.orEmpty() }
    // This is plain remember, so the choice resets to the chooser whenever this screen leaves
    // composition.
    var inApp by remember { mutableStateOf(false) }

    // Tapping outside or pressing "Fermer" both call onBack, so the user can only leave this
    // state.
    if (url == null) {
        AlertDialog(
            onDismissRequest = onBack,
            confirmButton = { TextButton(onClick = onBack) { Text("Fermer") } },
            title = { Text("Site web indisponible", fontWeight = FontWeight.Bold) },
            text = { Text("L'adresse du site web de l'établissement n'a pas pu être récupérée. Réessayez depuis l'Accueil, ou demandez à l'administration de renseigner le site web dans les réglages de l'école.", fontSize = 13.sp) },
        )
        // The early return makes sure nothing else is composed without an address.
        return
    }

    if (!inApp) {
        // This fills the screen behind the chooser with the app background while the dialog is up.
        Box(Modifier.fillMaxSize().background(NativePalette.background))
        SchoolWebsiteChooser(
            url = url,
            schoolName = schoolName,
            onInApp = { inApp = true },
            onDismiss = { if (!inApp) onBack() },
        )
        return
    }
    SchoolWebsiteBrowser(url = url, school = schoolName, onBack = onBack)
}

/**
 * In-app browser with a custom toolbar (back, title, address, reload, share, external open), a
 * progress bar and an error banner above the platform web view.
 */
@Composable
fun SchoolWebsiteBrowser(url: String, school: String, onBack: () -> Unit) {
    val handler = androidx.compose.ui.platform.LocalUriHandler.current
    val koin = getKoin()
    // If ShareHelper cannot be resolved the result is null, and the share button then does nothing
    // instead of throwing.
    val shareHelper = remember { runCatching { koin.get<ShareHelper>() }.getOrNull() }
    // Progress starts at 0, so the bar is visible until the web view reports its first value.
    var progress by remember { mutableStateOf(0f) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // This is remembered so the same navigator lives across recompositions. The web view writes
    // page state into it and the toolbar reads from it.
    val navigator = remember { WebNavigator() }
    // System back first walks back through the web history and only leaves the screen when there
    // is no history left. The toolbar arrow does the same.
    PlatformBackHandler(enabled = true) {
        if (navigator.canGoBack) navigator.goBack() else onBack()
    }
    Column(Modifier.fillMaxSize().background(NativePalette.background)) {
        // Barre d'adresse : titre de page + URL réelle.
        Row(
            Modifier.fillMaxWidth()
                .background(Brush.horizontalGradient(listOf(Color(0xFF0B1F4D), Color(0xFF1D4ED8))))
                .statusBarsPadding().padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = { if (navigator.canGoBack) navigator.goBack() else onBack() }) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Retour", tint = Color.White)
            }
            Column(Modifier.weight(1f)) {
                // The page title is used when it is not blank, otherwise the school label,
                // otherwise a generic label.
                Text(
                    navigator.pageTitle?.takeIf { it.isNotBlank() }
                        ?: (if (school.isBlank()) "Site de l'école" else school),
                    color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.Rounded.Lock, null,
                        modifier = Modifier.size(11.dp),
                        tint = Color.White.copy(alpha = 0.75f),
                    )
                    Spacer(Modifier.width(3.dp))
                    Text(
                        (navigator.currentUrl?.takeIf { it.isNotBlank() } ?: url)
                            .removePrefix("https://").removePrefix("http://"),
                        color = Color.White.copy(alpha = 0.75f), fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Actualiser la page courante.
            IconButton(onClick = { navigator.reload() }) {
                Icon(Icons.Rounded.Refresh, "Actualiser", tint = Color.White)
            }
            // Partager le lien de la page en cours.
            IconButton(onClick = {
                shareHelper?.shareText(navigator.currentUrl?.takeIf { it.isNotBlank() } ?: url, school.ifBlank { "Site de l'école" })
            }) {
                Icon(Icons.Rounded.Share, "Partager", tint = Color.White)
            }
            IconButton(onClick = {
                // Ouvre la page COURANTE (et non l'entrée) dans le
                // navigateur du téléphone.
                runCatching { handler.openUri(navigator.currentUrl?.takeIf { it.isNotBlank() } ?: url) }
            }) {
                Icon(Icons.AutoMirrored.Rounded.OpenInNew, "Navigateur du téléphone", tint = Color.White)
            }
        }
        // The bar is removed once loading reaches 1.
        if (progress < 1f) {
            // The displayed value never drops below 0.05, so a load at 0 still shows a short
            // sliver instead of an empty track.
            LinearProgressIndicator(
                progress = { progress.coerceIn(0.05f, 1f) },
                modifier = Modifier.fillMaxWidth().height(3.dp),
                color = Color(0xFF38BDF8), trackColor = Color.Transparent,
            )
        }
        // Bandeau d'erreur de chargement.
        errorMessage?.let { message ->
            Text(
                message,
                modifier = Modifier.fillMaxWidth()
                    .background(NativePalette.soft(NativePalette.pink))
                    .padding(10.dp),
                color = NativePalette.ink(NativePalette.pink), fontSize = 13.sp,
            )
        }
        // Only the entry url is passed here; later navigation is tracked through the navigator. A
        // load that reaches 100% clears the error banner, and a load error sets it.
        PlatformWebView(
            url = url,
            modifier = Modifier.weight(1f).fillMaxWidth().navigationBarsPadding(),
            onProgress = { p ->
                progress = p
                if (p >= 1f) errorMessage = null
            },
            onOpenExternal = {},
            onLoadError = { errorMessage = it },
            navigator = navigator,
        )
    }
}

/** Construit l'URL d'une page du site de l'école à partir de son URL
 *  publique de base, sans query string ni fragment.
 *
 *  Une base terminée par index.php donne <dossier>/<page>.php ;
 *  sinon on obtient <base>/<page>.
 */
fun schoolSitePage(siteUrl: String, page: String): String {
    // The query and fragment are dropped first, so "ecole/index.php?x=1#top" with page
    // "bibliotheque" becomes "ecole/bibliotheque.php". "ecole/site/" becomes
    // "ecole/site/bibliotheque" because trimEnd avoids a double slash.
    val clean = siteUrl.substringBefore('?').substringBefore('#')
    return if (clean.endsWith("index.php")) clean.removeSuffix("index.php") + page + ".php"
    else clean.trimEnd('/') + "/" + page
}

/** Visite virtuelle 3D de la bibliothèque : page « bibliotheque » du site
 *  de l'école, ouverte dans le navigateur intégré. */
@Composable
fun SchoolLibrary3DScreen(onBack: () -> Unit) {
    // No chooser is shown here: the page opens straight in the in-app browser.
    val koin = getKoin()
    val currentSiteUrl = rememberSchoolWebsiteUrl()
    val schoolName = remember { koin.get<ConfigStore>().load()?.ecoleNom.orEmpty() }
    // With no address the dialog offers only a way back.
    if (currentSiteUrl == null) {
        AlertDialog(
            onDismissRequest = onBack,
            confirmButton = { TextButton(onClick = onBack) { Text("Fermer") } },
            title = { Text("Bibliothèque indisponible", fontWeight = FontWeight.Bold) },
            text = { Text("Le site de l'école n'a pas pu être récupéré. Réessayez depuis l'Accueil.", fontSize = 13.sp) },
        )
    } else {
        // The label is prefixed with "Bibliothèque ·" and becomes the toolbar title until the page
        // supplies its own.
        SchoolWebsiteBrowser(
            url = schoolSitePage(currentSiteUrl, "bibliotheque"),
            school = "Bibliothèque · $schoolName",
            onBack = onBack,
        )
    }
}
