/*
 * Renders the staff home dashboard. Students and parents are sent to the portal screen; every
 * other role gets a server-driven dashboard with a bottom tab bar and a full menu tree.
 * DashboardScreen keeps the current DashRequest plus a history stack, and mirrors them, the
 * menu-open flag and the last response into DashboardReturn so the state survives leaving and
 * re-entering the screen. Taps go through handleAction or openEntry, which resolve each one to a
 * dashboard context (contextForUrl), a native module (onOpenModule) or the caller's group
 * callback. navigate pushes the old request before switching, and DashboardPreparing covers the
 * screen until the menu and a first result are in.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Grading
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.LocalLibrary
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhonelinkLock
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.PersonOutline
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.auth.SchoolRoles
import com.dortarel.edumanage.data.config.ConfigStore
import com.dortarel.edumanage.data.network.DashAction
import com.dortarel.edumanage.data.network.DashRequest
import com.dortarel.edumanage.data.network.DashboardResponse
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.MenuNode
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.data.push.PushService
import com.dortarel.edumanage.ui.components.EduProgressLoader
import com.dortarel.edumanage.ui.native_.NativeLiveNotifications
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.native_.NativePerson
import com.dortarel.edumanage.ui.native_.NativeSchoolLogo
import com.dortarel.edumanage.ui.native_.NativeServerDashboard
import com.dortarel.edumanage.ui.native_.NativeMenuTree
import com.dortarel.edumanage.ui.native_.NativeTab
import com.dortarel.edumanage.ui.native_.rememberUnreadNotifications
import com.dortarel.edumanage.ui.nav.PlatformBackHandler
import com.dortarel.edumanage.ui.nav.SetStatusBarIcons
import com.dortarel.edumanage.ui.push.EnsureNotificationPermission
import com.dortarel.edumanage.ui.screens.finance.ServerPageSupport
import com.dortarel.edumanage.ui.theme.EduColors

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

import org.koin.compose.getKoin

/**
 * Wildcard role in ModuleTile.roles: a tile holding it passes the role filter for every user role.
 */
private const val ALL = "*"

/** Tableau de bord. */
@Composable
fun DashboardScreen(
    onOpenModule: (String) -> Unit,
    onNodeSelected: (MenuNode, String) -> Unit = { _, _ -> },
    /** Optionnel ; transmis au menu arborescent. */
    onMenuClose: (() -> Unit)? = null,
    /** Appelé pour une entrée de menu qui n'ouvre ni module natif ni contexte de tableau de bord.
     *  Reçoit le nœud et l'URL de base du menu.
     *  Par défaut : onNodeSelected, seulement pour les nœuds ayant des enfants. */
    onGroupSelected: (MenuNode, String) -> Unit = { node, prevUrl ->
        if (node.children.isNotEmpty()) onNodeSelected(node, prevUrl)
    },
) {
    val koin = getKoin()
    val preferences = remember { koin.get<AppPreferences>() }
    val userRole = preferences.userRole ?: ""
    // The portal branch returns before any other state or effect is created, so none of the menu
    // loading, push registration or polling below runs for these roles.
    if (userRole in setOf("student", "parent")) {
        StudentPortalScreen({}, onOpenModule)
        return
    }
    val store = remember { koin.get<ConfigStore>() }
    val client = remember { koin.get<EduApiClient>() }
    val push = remember { koin.get<PushService>() }
    NativeLiveNotifications()
    EnsureNotificationPermission()
    // Menu officiel — chargé de manière asynchrone. Tant qu'il n'est pas
    // arrivé, on n'affiche PAS de menu : on affichera un écran de
    // préparation.
    val officialMenu = remember { mutableStateOf(DashboardReturn.menu ?: emptyList()) }
    // The menu counts as loaded at once when DashboardReturn already holds one, so re-entering the
    // screen skips the preparation step for the menu.
    val menuLoaded = remember { mutableStateOf(DashboardReturn.menu != null) }
    val menuBaseUrl = remember { mutableStateOf(DashboardReturn.baseUrl) }

    val request = remember { mutableStateOf(DashboardReturn.request ?: DashRequest()) }
    // History is seeded from DashboardReturn so the back stack from an earlier visit is restored;
    // the effect below writes it back whenever the request or the stack size changes.
    val history = remember { mutableStateListOf<DashRequest>().also { it.addAll(DashboardReturn.history) } }
    LaunchedEffect(request.value, history.size) {
        DashboardReturn.request = request.value
        DashboardReturn.history = history.toList()
    }
    val refreshTick = remember { mutableStateOf(0) }
    // Keyed on refreshTick, so every manual refresh or 120-second poll also re-reads the stored
    // configuration (school name and logo).
    val config = remember(refreshTick.value) { store.load() }
    val schoolName = config?.ecoleNom.orEmpty()
    val schoolLogoUrl = config?.logoUrl
    val userPhotoPath = preferences.userPhoto
    val unreadNotifications = rememberUnreadNotifications()

    // The cached response is reused only if it was stored for the same cacheKey as the restored
    // request; otherwise data starts null and the preparation screen waits for the fetch.
    val data = remember { mutableStateOf(DashboardReturn.data?.takeIf { DashboardReturn.dataKey == request.value.cacheKey }) }
    val loading = remember { mutableStateOf(true) }
    val offline = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Quand cet indicateur est vrai, l'arborescence du menu remplace
    // l'accueil. Ouvert par l'onglet "Menu".
    val menuOpen = remember { mutableStateOf(DashboardReturn.menuOpen) }
    LaunchedEffect(menuOpen.value) { DashboardReturn.menuOpen = menuOpen.value }
    // Handed to loadMenu together with the menu states; the fallback module list below is rebuilt
    // whenever this value changes.
    val canCompta = remember { mutableStateOf(preferences.canCompta) }

    LaunchedEffect(Unit) {
        // Menu, puis enregistrement push + relève des notifications, puis sonde unique des pages serveur.
        coroutineScope { loadMenu(client, preferences, canCompta, officialMenu, menuBaseUrl, menuLoaded) }
        // Push failures are swallowed so that the server-page probe still runs.
        runCatching {
            push.register()
            push.pollAndNotify()
        }
        // The flag is set before probing, so the probe runs at most once while
        // DashboardReturn.probed stays true, even if it fails.
        if (!DashboardReturn.probed) {
            DashboardReturn.probed = true
            runCatching { ServerPageSupport.probe(client, preferences) }
        }
    }

    // Restarts on every new request or refresh tick, cancelling a fetch still in flight.
    // dashboardHomeCached returns the response (or null) and whether it came from the network.
    LaunchedEffect(request.value, refreshTick.value) {
        loading.value = true
        val (fresh, online) = client.dashboardHomeCached(request.value)
        when {
            fresh != null -> {
                // A portal response is shown but not cached in DashboardReturn, and offline and
                // error are left as they were.
                if (fresh.context == "portail") { data.value = fresh; loading.value = false; return@LaunchedEffect }
                data.value = fresh
                DashboardReturn.data = fresh
                DashboardReturn.dataKey = request.value.cacheKey
                offline.value = !online
                error.value = null
            }
            else -> error.value = "Tableau de bord indisponible pour le moment. Vérifiez la connexion."
        }
        loading.value = false
    }

    // Keyed on the request, so navigating cancels this loop and restarts the 120-second timer.
    // Each tick bumps refreshTick, which re-runs the fetch effect above and reloads the config.
    LaunchedEffect(request.value) {
        while (true) {
            delay(120_000L)
            refreshTick.value += 1
        }
    }

    // Checked after the effects are declared, so fetching and polling keep running while the
    // portal screen is shown.
    if (data.value?.context == "portail") {
        StudentPortalScreen({}, onOpenModule)
        return
    }
    // Fallback menu built from ALL_MODULES: a tile stays if its roles contain the wildcard or the
    // user's role. Without canCompta, "Comptabilité" and "Rapports finance" are dropped by label.
    // For example, "teacher" without canCompta gets Notes, Bibliothèque, Mon horaire,
    // Notifications and Mon profil, plus Appareils if SchoolRoles.LICENSE_ADMIN holds that role.
    // Each tile becomes a node keyed "native:<label>", which openEntry routes to onOpenModule.
    val flat: List<MenuNode> = remember(canCompta.value) {
        buildList {
            ALL_MODULES.filter {
                (it.roles.contains(ALL) || it.roles.contains(userRole))
            }.filter {
                canCompta.value || it.label !in setOf("Comptabilité", "Rapports finance")
            }.forEach { module ->
                add(MenuNode("native:${module.label}", module.label, "circle"))
            }
        }
    }
    // No menu is exposed until loading ends; an empty official menu then falls back to the
    // role-filtered module list.
    val menu = if (menuLoaded.value) {
        officialMenu.value.ifEmpty { flat }
    } else emptyList()
    // Le retour du téléphone ferme le menu complet avant de revenir en arrière
    // dans les sous-pages.
    PlatformBackHandler(enabled = menuOpen.value || history.isNotEmpty()) {
        // The handler is enabled only when the menu is open or history is non-empty, so removeAt
        // here always pops a real entry and restores the previous request.
        if (menuOpen.value) menuOpen.value = false else request.value = history.removeAt(history.lastIndex)
    }
    val nativePerson = NativePerson(preferences.userName ?: "", roleLabel(userRole))
    // Ready means the menu has loaded and either a response exists or loading ended with an error;
    // menuLoaded true, data null, loading true still shows the preparation screen.
    val ready = menuLoaded.value && (data.value != null || (!loading.value && error.value != null))
    if (!ready) {
        DashboardPreparing(
            schoolName = schoolName,
            logoUrl = schoolLogoUrl,
            userName = preferences.userName ?: "",
            message = if (!menuLoaded.value) "Vérification de votre compte et de vos autorisations…" else "Chargement de votre tableau de bord…",
        )
        return
    }

    // L'onglet "Menu" affiche l'arborescence du menu à la place de l'accueil.
    if (menuOpen.value) {
        // The full menu replaces the home view while menuOpen is true; its onBack only clears the
        // flag.
        NativeMenuTree(
            person = nativePerson,
            schoolName = schoolName,
            logoUrl = schoolLogoUrl,
            userPhotoPath = userPhotoPath,
            menu = menu,
            onOpen = { node ->
                // On mémorise que le menu était ouvert avant d'ouvrir l'entrée.
                DashboardReturn.menuOpen = true
                openEntry(onOpenModule, onGroupSelected, data, history, request, menuBaseUrl, node)
            },
            onBack = { menuOpen.value = false },
            onHomeRequested = onMenuClose,
        )
        return
    }
    val tabs = listOf(
        NativeTab("Accueil", Icons.Rounded.Home, true, {
            // Dans une sous-entrée (history non vide) → retour à l'accueil racine ;
            // sinon simple rafraîchissement.
            if (history.isNotEmpty()) {
                // Clearing history before resetting to the default DashRequest leaves nothing for
                // the back handler to pop, so the root home becomes the bottom of the stack.
                history.clear(); request.value = DashRequest()
            } else {
                refreshTick.value += 1
            }
        }),
        NativeTab("Menu", Icons.Rounded.Menu) { menuOpen.value = true },
        NativeTab("Messages", Icons.Rounded.Notifications) { onOpenModule("Notifications") },
        NativeTab("Profil", Icons.Rounded.PersonOutline) { onOpenModule("Mon profil") },
    )
    // onYearSelected keeps the current context, structure and section and replaces the request
    // without pushing history. onSchoolSelected does push history, opening the promoteur view for
    // a null id or the school view otherwise; both keep the displayed year.
    NativeServerDashboard(
        raw = data.value,
        loading = loading.value,
        offline = offline.value,
        error = error.value,
        menu = menu,
        person = nativePerson,
        userPhotoPath = userPhotoPath,
        schoolName = schoolName,
        schoolLogoUrl = schoolLogoUrl,
        unreadNotificationsProvider = unreadNotifications,
        tabs = tabs,
        onAction = { action ->
            handleAction(data, history, request, officialMenu, onOpenModule, onGroupSelected, menuBaseUrl, action)
        },
        onOpenMenu = { node ->
            openEntry(onOpenModule, onGroupSelected, data, history, request, menuBaseUrl, node)
        },
        onYearSelected = { year -> request.value = request.value.copy(context = data.value?.context, structureId = data.value?.structureId, sectionId = data.value?.sectionId, annee = year) },
        onSchoolSelected = { schoolId -> navigate(history, request, if (schoolId == null) DashRequest("promoteur", annee = data.value?.annee) else DashRequest("ecole", schoolId, annee = data.value?.annee)) },
        onOpenNotifications = { onOpenModule("Notifications") },
        onRefresh = { refreshTick.value += 1 },
    )
}

/** « Mon espace complet » (onglet « Plus » de l'élève ou du parent) : son menu officiel, montré comme l'onglet « Menu » ci-dessus. */
@Composable
fun PortalMenuScreen(onBack: () -> Unit, onOpen: (MenuNode) -> Unit) {
    // Same menu tree as the staff "Menu" tab. It opens empty and is filled once menuCached
    // returns; a missing menu stays an empty list.
    val koin = getKoin()
    val preferences = remember { koin.get<AppPreferences>() }
    val config = remember { koin.get<ConfigStore>().load() }
    val menu = produceState(emptyList<MenuNode>()) { value = koin.get<EduApiClient>().menuCached().menu?.menu.orEmpty() }
    NativeMenuTree(NativePerson(preferences.userName ?: "", roleLabel(preferences.userRole ?: "")), config?.ecoleNom.orEmpty(),
        config?.logoUrl, preferences.userPhoto, menu.value, onOpen, onBack, null)
}

/**
 * The label is both the text shown and the name passed to onOpenModule. The filter in
 * DashboardScreen also matches two finance labels by string, so a rename must be made in both
 * places.
 */
private data class ModuleTile(
    val label: String,
    val icon: ImageVector,
    val roles: Set<String>,
    val color: Color,
)

/**
 * Fallback module catalogue, used only when the official menu comes back empty. Order here is the
 * order of the fallback menu.
 */
private val ALL_MODULES = listOf(
    ModuleTile("Présences", Icons.Filled.CheckCircle, setOf("secretary", "admin", "principal", "vice_principal", "chef_etablissement", "coordinator"), EduColors.tileAttendance),
    ModuleTile("Notes", Icons.Filled.Edit, setOf("teacher", "admin", "principal", "vice_principal", "chef_etablissement", "coordinator"), EduColors.tileHomework),
    ModuleTile("Notes Primaire/Préscolaire", Icons.AutoMirrored.Filled.MenuBook, setOf("admin", "principal", "vice_principal", "chef_etablissement", "coordinator"), EduColors.tileHomework),
    ModuleTile("Bulletins", Icons.AutoMirrored.Filled.Grading, setOf("admin", "principal", "vice_principal", "chef_etablissement", "coordinator", "secretary"), EduColors.purple),
    ModuleTile("Liste élèves", Icons.Filled.School, setOf("secretary", "admin", "principal", "vice_principal", "chef_etablissement", "promoteur", "accountant", "coordinator"), EduColors.tileTimetable),
    ModuleTile("Enseignants", Icons.Filled.Groups, setOf("secretary", "admin", "principal", "vice_principal", "chef_etablissement", "promoteur", "coordinator"), EduColors.indigo),
    ModuleTile("Comptabilité", Icons.Filled.AttachMoney, setOf("accountant", "admin", "promoteur", "chef_etablissement", "principal"), EduColors.tileFees),
    ModuleTile("Rapports finance", Icons.AutoMirrored.Filled.ReceiptLong, setOf("accountant", "admin", "promoteur", "chef_etablissement", "principal"), EduColors.tileFees),
    ModuleTile("Discipline", Icons.Filled.Gavel, setOf("admin", "principal", "vice_principal", "chef_etablissement", "coordinator", "secretary"), EduColors.tileDiscipline),
    ModuleTile("Bibliothèque", Icons.Filled.LocalLibrary, setOf("librarian", "admin", "principal", "chef_etablissement", "teacher"), EduColors.tileLibrary),
    ModuleTile("Mon horaire", Icons.Filled.CalendarMonth, setOf("teacher"), EduColors.tileTimetable),
    // Gestion des appareils — réservée aux rôles SchoolRoles.LICENSE_ADMIN.
    ModuleTile("Appareils", Icons.Filled.PhonelinkLock, SchoolRoles.LICENSE_ADMIN, EduColors.tileNotice),
    ModuleTile("Notifications", Icons.Filled.Notifications, setOf(ALL), EduColors.tileNotice),
    ModuleTile("Mon profil", Icons.Filled.Person, setOf(ALL), EduColors.tileProfile),
)

/**
 * Maps known server page URLs to a dashboard context, or null if none applies. The query string
 * and leading slashes are dropped and the path lowercased, so "/Primaire/dashboard.php?x=1"
 * becomes "primaire/dashboard.php" and yields a "section" request for the first section of type
 * "primaire". It yields null when no such section exists. Only the promoteur page is matched by
 * suffix; the other pages must match exactly.
 */
private fun contextForUrl(url: String, current: DashboardResponse?): DashRequest? {
    val path = url.substringBefore('?').trimStart('/').lowercase()
    val sections = current?.contextes?.sections.orEmpty()
    return when {
        path.endsWith("complexe/dashboard_promoteur.php") -> {
            DashRequest("promoteur", annee = current?.annee)
        }
        path == "systeme.php" -> {
            DashRequest("ecole", structureId = current?.structureId, annee = current?.annee)
        }
        path == "maternelle/dashboard.php" -> sections.firstOrNull { it.type == "prescolaire" }
            ?.let { DashRequest("section", it.structureId, it.id, current?.annee) }
        path == "primaire/dashboard.php" -> sections.firstOrNull { it.type == "primaire" }
            ?.let { DashRequest("section", it.structureId, it.id, current?.annee) }
        else -> null
    }
}

/**
 * Used to compare menu URLs. It cuts at '#' but keeps the query, then trims spaces and leading
 * slashes and lowercases: "/Eleves/liste.php#top" gives "eleves/liste.php", while "a.php?x=1"
 * stays different from "a.php".
 */
private fun normalizedPath(url: String?): String =
    url.orEmpty().substringBefore('#').trim().trimStart('/').lowercase()

/**
 * Depth-first, parent before its children, returning the first match; null for an empty list or no
 * match.
 */
private fun findNode(nodes: List<MenuNode>, predicate: (MenuNode) -> Boolean): MenuNode? {
    for (node in nodes) {
        if (predicate(node)) return node
        findNode(node.children, predicate)?.let { return it }
    }
    return null
}

private fun openEntry(
    onOpenModule: (String) -> Unit,
    onNodeSelected: (MenuNode, String) -> Unit,
    data: MutableState<DashboardResponse?>,
    history: SnapshotStateList<DashRequest>,
    request: MutableState<DashRequest>,
    baseUrl: MutableState<String>,
    node: MenuNode,
) {
    // Only leaf nodes with a URL are checked for a dashboard context; a node with children always
    // falls through to onNodeSelected unless its key is native.
    val context = if (node.children.isEmpty()) node.url?.let { contextForUrl(it, data.value) } else null
    // Priority: native module key, then known dashboard page, then the caller's callback with the
    // menu base URL.
    when {
        node.key.startsWith("native:") -> onOpenModule(node.label)
        context != null -> navigate(history, request, context)
        else -> onNodeSelected(node, baseUrl.value)
    }
}

private fun handleAction(
    data: MutableState<DashboardResponse?>,
    history: SnapshotStateList<DashRequest>,
    request: MutableState<DashRequest>,
    officialMenu: MutableState<List<MenuNode>>,
    onOpenModule: (String) -> Unit,
    onNodeSelected: (MenuNode, String) -> Unit,
    baseUrl: MutableState<String>,
    action: DashAction,
) {
    // An explicit context wins: a blank context string becomes null, and the year shown now is
    // carried over.
    val target = action.context
    if (target != null) {
        navigate(
            history,
            request,
            DashRequest(target.context.takeIf { it.isNotBlank() }, target.structureId, target.sectionId, data.value?.annee),
        )
        return
    }
    val url = action.url ?: ""
    val context = contextForUrl(url, data.value)
    if (context != null) {
        navigate(history, request, context)
        return
    }
    val key = action.key
    // Nœud du menu officiel par clé, sinon par chemin, sinon nœud construit depuis l'action.
    val node = key?.let { k -> findNode(officialMenu.value) { it.key == k } }
        ?: url.takeIf { it.isNotBlank() }?.let { u -> findNode(officialMenu.value) { normalizedPath(it.url) == normalizedPath(u) } }
        ?: MenuNode(action.key ?: "", action.label, action.icone, action.url)
    // An action with neither key nor URL does nothing.
    if (node.key.isBlank() && node.url.isNullOrBlank()) return
    openEntry(onOpenModule, onNodeSelected, data, history, request, baseUrl, node)
}

private fun navigate(
    history: SnapshotStateList<DashRequest>,
    request: MutableState<DashRequest>,
    next: DashRequest,
) {
    // The current request is pushed before switching, so the system back button and the Accueil
    // tab can return to it.
    history.add(request.value)
    request.value = next
}

@Composable
private fun DashboardPreparing(
    schoolName: String,
    logoUrl: String?,
    userName: String,
    message: String,
) {
    // Light icons because the header behind the status bar is the coloured brush.
    SetStatusBarIcons(darkIcons = false)
    Column(
        modifier = Modifier.fillMaxSize().background(NativePalette.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(NativePalette.headerBrush)
                .statusBarsPadding()
                .padding(horizontal = 20.dp, vertical = 22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (!logoUrl.isNullOrBlank()) {
                NativeSchoolLogo(logoUrl = logoUrl, outerSize = 64.dp)
            }
            Text(
                text = schoolName.ifBlank { "Edu Manage" },
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            if (userName.isNotBlank()) {
                // Greets with the first space-separated word of the user name only.
                Text(
                    text = "Bonjour, ${userName.substringBefore(' ')}",
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = 13.sp,
                )
            }
        }
        Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
            EduProgressLoader(
                message = "Préparation de votre espace",
                detail = message,
            )
        }
    }
}
