/*
 * Shows a server web module inside an embedded web view. It first exchanges the menu entry's path
 * for a sign-in ticket URL from the API client, then loads that URL, tracking preparation, error,
 * progress and retry state in remembered values. Incrementing reloadKey or setting resumePath
 * re-runs the ticket effect. When the session expires, the current remote page is saved relative
 * to the web root so the renewed session reopens it, with up to three automatic renewals before a
 * retry button appears. If no ticket is obtained but the path has a native screen, control passes
 * to onOpenOffline instead.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.MenuNode
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.ui.components.EduEmptyState
import com.dortarel.edumanage.ui.components.EduGradientBackground
import com.dortarel.edumanage.ui.components.EduLoading
import com.dortarel.edumanage.ui.components.EduProgressLoader
import com.dortarel.edumanage.ui.components.EduScreenHeader
import com.dortarel.edumanage.ui.components.EduSecondaryButton
import com.dortarel.edumanage.ui.nav.PlatformBackHandler
import com.dortarel.edumanage.ui.screens.evaluations.evaluationNativeFor
import com.dortarel.edumanage.ui.theme.EduColors
import com.dortarel.edumanage.ui.web.PlatformWebView
import com.dortarel.edumanage.ui.web.WebNavigator

import kotlinx.coroutines.delay
import kotlinx.datetime.Clock

import org.koin.compose.getKoin

/**
 * Case-insensitive substrings that mark a URL as a login page; such pages are never saved as
 * resume targets, so a renewal does not reopen the login form.
 */
private val LOGIN_PAGE_HINTS = listOf("login", "connexion", "index.php")

/** Modules web disposant d'un écran natif, indexés par chemin relatif. */
private val OFFLINE_NATIVE = mapOf<String, String>(
    "evaluations/interfaceevaluation.php" to "Notes",
    "evaluations/interfaceevaluationprimaire.php" to "Notes Primaire/Préscolaire",
    "eleves/interfacepresence.php" to "Présences",
    "presence/interfaceappeleleves.php" to "Présences",
    "discipline/interfacepresencesdiscipline.php" to "Présences discipline",
)

/**
 * Normalises by dropping the fragment, then the query, whitespace and leading slashes, then
 * lowercasing; e.g. "/Eleves/InterfacePresence.php?id=3#top" becomes
 * "eleves/interfacepresence.php" and yields "Présences". Only relative paths can match, and
 * unknown paths return null.
 */
fun offlineNativeFor(url: String): String? {
    val key = url.substringBefore('#').substringBefore('?').trim().trimStart('/').lowercase()
    return OFFLINE_NATIVE[key]
}

@Composable
fun WebModuleScreen(
    entry: MenuNode,
    baseUrl: String,
    onBack: () -> Unit,
    onOpenOffline: ((String) -> Unit)? = null,
) {
    val koin = getKoin()
    // Dependencies are resolved from Koin once and kept across recompositions.
    val client = remember { koin.get<EduApiClient>() }
    val preferences = remember { koin.get<AppPreferences>() }
    var progress by remember { mutableFloatStateOf(0f) }
    var error by remember { mutableStateOf<String?>(null) }
    // Each increment restarts the ticket effect and resets firstPageShown, because both are keyed
    // on it.
    var reloadKey by remember { mutableStateOf(0) }
    var url by remember { mutableStateOf("") }
    var preparing by remember { mutableStateOf(true) }
    // Counts automatic re-logins after session expiry; only the Réessayer button resets it.
    var renewals by remember { mutableStateOf(0) }
    val navigator = remember { WebNavigator() }
    // Prefix of the ticket URL before "mobile_sso.php", used to turn the web view's current URL
    // into a resumable relative path.
    var webRoot by remember { mutableStateOf("") }
    // Dernière URL distante consultée — on y revient après re-login.
    var resumePath by remember { mutableStateOf<String?>(null) }
    // Keyed on reloadKey, so each reload starts again with the opaque overlay.
    var firstPageShown by remember(reloadKey) { mutableStateOf(false) }

    // A saved resume path overrides the menu entry, so setting resumePath also changes this effect
    // key.
    val path = resumePath ?: entry.url.orEmpty()

    PlatformBackHandler(navigator.canGoBack) { navigator.goBack() }

    // The blank check runs first, so an entry without a URL never calls the API.
    LaunchedEffect(path, reloadKey, baseUrl) {
        if (path.isBlank()) {
            preparing = false
            error = "Adresse du module indisponible."
            return@LaunchedEffect
        }
        preparing = true
        error = null
        // A failed call and an unsuccessful or blank ticket both fall through to the native
        // fallback below.
        client.webTicket(path).getOrNull()?.let { ticket ->
            if (ticket.success && !ticket.url.isNullOrBlank()) {
                url = ticket.url
                webRoot = ticket.url.substringBefore("mobile_sso.php")
                // Records when and against which base URL the web session was opened; error and
                // retry paths reset the timestamp to 0.
                preferences.webSessionAt = Clock.System.now().toEpochMilliseconds()
                preferences.webSessionBase = baseUrl
                preparing = false
                return@LaunchedEffect
            }
        }
        // Ticket impossible mais module couvert nativement : proposer l'écran hors-ligne.
        val native = offlineNativeFor(path) ?: evaluationNativeFor(path)
        // The hand-off happens only when the caller supplied onOpenOffline; otherwise the generic
        // error is shown.
        if (native != null && onOpenOffline != null) {
            preparing = false
            onOpenOffline(native)
            return@LaunchedEffect
        }
        error = "Impossible d'ouvrir la session web. Vérifiez votre connexion et réessayez."
        // Clearing url keeps the web view branch from rendering a stale page.
        url = ""
        preparing = false
    }

    // La première page est considérée affichée une fois entièrement chargée.
    LaunchedEffect(progress) {
        // Once set, this stays true until reloadKey changes, even while later pages load.
        if (progress >= 0.99f) firstPageShown = true
    }

    // Smooths progress over 220 ms; the bar below appears only while the animated value is
    // strictly between 0.01 and 0.99.
    val animatedProgress by animateFloatAsState(progress, tween(220), label = "webProgress")

    EduGradientBackground {
        Column(modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp)) {
            // E.g. the title "Présences - École" gives "Présences"; an empty title falls back to
            // the entry label.
            val parentLabel = navigator.pageTitle
                .substringBefore(" - ")
                .ifBlank { entry.label }

            EduScreenHeader(
                title = parentLabel.take(60),
                subtitle = if (navigator.canGoBack) "${entry.label} · ← page précédente" else "${entry.label} · module web",
                onBack = { if (navigator.canGoBack) navigator.goBack() else onBack() },
                actions = {
                    WebModuleScreenHeaderActions(
                        entry = entry,
                        onOpenOffline = onOpenOffline,
                        navigator = navigator,
                        onBack = onBack,
                    )
                },
            )

            AnimatedVisibility(visible = animatedProgress > 0.01f && animatedProgress < 0.99f) {
                WebModuleScreenProgress(animatedProgress)
            }

            Box(modifier = Modifier.fillMaxSize().padding(top = 10.dp, bottom = 12.dp)) {
                // Exactly one of three states shows: preparing spinner, live web view, or error
                // with retry.
                if (preparing) {
                    EduLoading("Connexion au module…")
                } else if (error == null && url.isNotBlank()) {
                    Box(Modifier.fillMaxSize()) {
                        PlatformWebView(
                            url = url,
                            modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(14.dp)),
                            onProgress = { progress = it },
                            onSessionExpired = {
                                preferences.webSessionAt = 0L
                                // Mémorise la page visée pour y revenir après re-login.
                                val here = navigator.currentUrl
                                if (webRoot.isNotBlank() && here.startsWith(webRoot) && !here.contains("mobile_sso.php")) {
                                    val isLoginPage = LOGIN_PAGE_HINTS.any { here.lowercase().contains(it) }
                                    if (!isLoginPage) resumePath = here.removePrefix(webRoot)
                                }
                                if (renewals < 3) {
                                    renewals++
                                    progress = 0f
                                    reloadKey++
                                } else {
                                    error = "La session web n'a pas pu être renouvelée. Appuyez sur Réessayer."
                                }
                            },
                            onError = { message ->
                                error = message
                                preferences.webSessionAt = 0L
                            },
                            navigator = navigator,
                        )
                        // Drawn after the web view in the same Box, so it covers it.
                        WebLoadingOverlay(
                            progress = progress,
                            // Premier chargement : overlay opaque ; ensuite :
                            // voile semi-transparent, le contenu reste visible derrière.
                            opaque = !firstPageShown,
                            onReload = { navigator.reload() },
                        )
                    }
                } else {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        EduEmptyState(
                            title = "Session web impossible",
                            description = error ?: "Cette page n'est pas accessible pour le moment.",
                            icon = Icons.Outlined.CloudOff,
                        )
                        // Resets renewals, progress and the session timestamp, then bumps
                        // reloadKey so a fresh ticket is requested.
                        EduSecondaryButton(
                            text = "Réessayer",
                            onClick = {
                                error = null
                                renewals = 0
                                progress = 0f
                                preferences.webSessionAt = 0L
                                reloadKey++
                            },
                            icon = Icons.Outlined.Refresh,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Indicateur de chargement au-dessus du WebView.
 * - `opaque = true` (1er chargement) : voile couvrant la zone ;
 * - `opaque = false` (navigations suivantes) : voile semi-transparent, la page reste visible.
 * Après 9 s de chargement, un bouton « Recharger » apparaît.
 */
@Composable
private fun WebLoadingOverlay(
    progress: Float,
    opaque: Boolean,
    onReload: () -> Unit,
) {
    // Uses the same 0.99 threshold as firstPageShown.
    val isLoading = progress < 0.99f
    var slow by remember { mutableStateOf(false) }
    // Restarts only when isLoading flips: entering a load starts a 9-second timer, and finishing
    // cancels it and clears slow. A new page starting before the last finishes does not restart
    // the timer.
    LaunchedEffect(isLoading) {
        slow = false
        if (isLoading) {
            delay(9_000)
            slow = true
        }
    }
    // The effect above is declared before this return, so its state survives while nothing is
    // drawn.
    if (!isLoading) return

    val scrimColor = if (opaque) {
        EduColors.surface
    } else {
        // At 55% opacity the previous page stays visible behind the loader.
        EduColors.surface.copy(alpha = 0.55f)
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(14.dp))
            .background(scrimColor),
        contentAlignment = Alignment.Center,
    ) {
        // Carte autour du chargeur et du bouton.
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(18.dp))
                .background(EduColors.surface)
                .padding(horizontal = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            EduProgressLoader(
                label = if (opaque) "Ouverture de la page" else "Chargement de la page",
                progress = progress.coerceAtLeast(0.03f),
            )
            if (slow) {
                EduSecondaryButton(
                    text = "Recharger",
                    onClick = onReload,
                    icon = Icons.Outlined.Refresh,
                )
            }
        }
    }
}
