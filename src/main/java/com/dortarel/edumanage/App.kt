/*
 * Hosts the root Compose UI: it picks the theme, routes between splash, setup, login, device wait,
 * dashboard, section, module and web screens, and stacks overlays on top. The current screen lives
 * in one remembered `route` value, and a handful of helper functions and callbacks update it along
 * with module, section and web-page state. Several `LaunchedEffect` blocks react to route changes
 * and to shared flows: deep links, logout requests, access blocks and the app refresh tick.
 * Overlays such as the account block, app lock, dialogs and update banners are drawn after the
 * main `Surface`, so they appear above it. Legacy discipline titles are used when the server does
 * not support discipline pages.
 */
package com.dortarel.edumanage

import com.dortarel.edumanage.ui.screens.complexe.ComplexeNav
import com.dortarel.edumanage.ui.screens.complexe.ComplexeScreen
import com.dortarel.edumanage.ui.screens.secretariat.SecretariatHubScreen
import com.dortarel.edumanage.ui.screens.system.SystemAuditScreen
import com.dortarel.edumanage.ui.screens.system.SystemBulletinModelsScreen
import com.dortarel.edumanage.ui.screens.system.SystemConnectionsScreen
import com.dortarel.edumanage.ui.screens.system.SystemHubScreen
import com.dortarel.edumanage.ui.screens.system.SystemInstallationScreen
import com.dortarel.edumanage.ui.screens.system.SystemLicenseScreen
import com.dortarel.edumanage.ui.screens.system.SystemMessagingScreen
import com.dortarel.edumanage.ui.screens.system.SystemRolesScreen
import com.dortarel.edumanage.ui.screens.system.SystemSearchScreen
import com.dortarel.edumanage.ui.screens.system.SystemSessionsScreen
import com.dortarel.edumanage.ui.screens.system.SystemStorageScreen
import com.dortarel.edumanage.ui.screens.system.SystemUsersScreen
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.dortarel.edumanage.data.config.ConfigStore
import com.dortarel.edumanage.data.license.AccessBlock
import com.dortarel.edumanage.data.license.AccessEvents
import com.dortarel.edumanage.data.license.LicenseManager
import com.dortarel.edumanage.data.license.SchoolHit
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.MenuNode
import com.dortarel.edumanage.data.network.SaisieNotesRepository
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.data.sync.SyncScheduler
import com.dortarel.edumanage.data.sync.cancelBackgroundSync
import com.dortarel.edumanage.data.sync.scheduleBackgroundSync
import com.dortarel.edumanage.data.update.AppUpdateInfo
import com.dortarel.edumanage.data.update.AppUpdateService
import com.dortarel.edumanage.data.update.ReadyUpdate
import com.dortarel.edumanage.platform.AppUpdateInstaller
import com.dortarel.edumanage.security.AppLockManager
import com.dortarel.edumanage.ui.components.EduEmptyState
import com.dortarel.edumanage.ui.components.EduLogo
import com.dortarel.edumanage.ui.components.EduPrimaryButton
import com.dortarel.edumanage.ui.crash.CrashGuard
import com.dortarel.edumanage.ui.crash.CrashReportDialog
import com.dortarel.edumanage.ui.native_.InAppNotificationHost
import com.dortarel.edumanage.ui.native_.NativePage
import com.dortarel.edumanage.ui.native_.SessionActions
import com.dortarel.edumanage.ui.native_.appRefreshTick
import com.dortarel.edumanage.ui.nav.PlatformBackHandler
import com.dortarel.edumanage.ui.nav.SchoolLink
import com.dortarel.edumanage.ui.screens.AccessCodesScreen
import com.dortarel.edumanage.ui.screens.AccountStateScreen
import com.dortarel.edumanage.ui.screens.AppLockScreen
import com.dortarel.edumanage.ui.screens.AppUpdateGate
import com.dortarel.edumanage.ui.screens.BulletinsScreen
import com.dortarel.edumanage.ui.screens.DashboardReturn
import com.dortarel.edumanage.ui.screens.DashboardScreen
import com.dortarel.edumanage.ui.screens.PortalAnnoncesScreen
import com.dortarel.edumanage.ui.screens.PortalBulletinsScreen
import com.dortarel.edumanage.ui.screens.PortalEvaluationsScreen
import com.dortarel.edumanage.ui.screens.PortalExamenScreen
import com.dortarel.edumanage.ui.screens.PortalFacturesScreen
import com.dortarel.edumanage.ui.screens.PortalFamilleScreen
import com.dortarel.edumanage.ui.screens.PortalFinancesScreen
import com.dortarel.edumanage.ui.screens.PortalMenuScreen
import com.dortarel.edumanage.ui.screens.portals.PortalsRegistryScreen
import com.dortarel.edumanage.ui.screens.DeviceWaitScreen
import com.dortarel.edumanage.ui.screens.DisciplineScreen
import com.dortarel.edumanage.ui.screens.FinanceReportsScreen
import com.dortarel.edumanage.ui.screens.LibraryScreen
import com.dortarel.edumanage.ui.screens.LoginScreen
import com.dortarel.edumanage.ui.screens.NotesScreen
import com.dortarel.edumanage.ui.screens.NotificationsScreen
import com.dortarel.edumanage.ui.screens.PaymentEntryScreen
import com.dortarel.edumanage.ui.screens.ProfileGrantsScreen
import com.dortarel.edumanage.ui.screens.ProfileScreen
import com.dortarel.edumanage.ui.screens.ResourcesScreen
import com.dortarel.edumanage.ui.screens.ResultsPublishScreen
import com.dortarel.edumanage.ui.screens.SchoolLibrary3DScreen
import com.dortarel.edumanage.ui.screens.SchoolWebsiteScreen
import com.dortarel.edumanage.ui.screens.SectionScreen
import com.dortarel.edumanage.ui.screens.SetupWizardScreen
import com.dortarel.edumanage.ui.screens.SplashScreen
import com.dortarel.edumanage.ui.screens.StudentsByClassScreen
import com.dortarel.edumanage.ui.screens.StudentFileScreen
import com.dortarel.edumanage.ui.screens.PresencesScreen
import com.dortarel.edumanage.ui.screens.TeachersDirectoryScreen
import com.dortarel.edumanage.ui.screens.TimetableScreen
import com.dortarel.edumanage.ui.screens.SubscriptionScreen
import com.dortarel.edumanage.ui.screens.TeacherIdentityScreen
import com.dortarel.edumanage.ui.screens.DevicesScreen
import com.dortarel.edumanage.ui.screens.TrustedDevicesScreen
import com.dortarel.edumanage.ui.screens.UpdateReadyBanner
import com.dortarel.edumanage.ui.screens.WebModuleScreen
import com.dortarel.edumanage.ui.screens.discipline.DisciplineConduiteScreen
import com.dortarel.edumanage.ui.screens.discipline.DisciplineConfigScreen
import com.dortarel.edumanage.ui.screens.discipline.DisciplineConvocationsScreen
import com.dortarel.edumanage.ui.screens.discipline.DisciplineDashboardScreen
import com.dortarel.edumanage.ui.screens.discipline.DisciplineDeliberationsScreen
import com.dortarel.edumanage.ui.screens.discipline.DisciplineDossierScreen
import com.dortarel.edumanage.ui.screens.discipline.DisciplineHistoryScreen
import com.dortarel.edumanage.ui.screens.discipline.DisciplineHubScreen
import com.dortarel.edumanage.ui.screens.discipline.DisciplineQrScreen
import com.dortarel.edumanage.ui.screens.discipline.DisciplineIncidentsScreen
import com.dortarel.edumanage.ui.screens.discipline.DisciplineJustificationsScreen
import com.dortarel.edumanage.ui.screens.discipline.DisciplinePresencesScreen
import com.dortarel.edumanage.ui.screens.cards.StudentCardScreen
import com.dortarel.edumanage.ui.screens.discipline.DisciplineSanctionsScreen
import com.dortarel.edumanage.ui.screens.discipline.DisciplineStatsScreen
import com.dortarel.edumanage.ui.screens.evaluations.EvaluationsChoiceDialog
import com.dortarel.edumanage.ui.screens.evaluations.EvaluationsRegistryScreen
import com.dortarel.edumanage.ui.screens.evaluations.evaluationNativeFor
import com.dortarel.edumanage.ui.screens.evaluations.CentralisationScreen
import com.dortarel.edumanage.ui.screens.evaluator.EvaluatorAdminScreen
import com.dortarel.edumanage.ui.screens.evaluator.EvaluatorSpace
import com.dortarel.edumanage.ui.screens.finance.FinanceRegistryScreen
import com.dortarel.edumanage.ui.screens.evaluations.SaisieNotesScreen
import com.dortarel.edumanage.ui.screens.finance.LEGACY_DISCIPLINE_SCREENS
import com.dortarel.edumanage.ui.screens.finance.ServerPageSupport
import com.dortarel.edumanage.ui.screens.nativeScreenFor
import com.dortarel.edumanage.ui.screens.engagement.EngagementScreen
import com.dortarel.edumanage.ui.screens.sync.SyncCenterScreen
import com.dortarel.edumanage.ui.screens.offline.SYNC_ASSISTANT
import com.dortarel.edumanage.ui.screens.offline.SyncAssistantScreen
import com.dortarel.edumanage.ui.screens.librarynative.LibraryRegistryScreen
import com.dortarel.edumanage.ui.screens.sections.SectionsRegistryScreen
import com.dortarel.edumanage.ui.theme.EduTheme
import com.dortarel.edumanage.ui.theme.ThemeState
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.koin.compose.getKoin

// Titres des écrans de discipline historiques et leur écran serveur correspondant.
internal val LEGACY_DISCIPLINE = mapOf(
    "Discipline" to "disc:dashboard",
    "Dashboard discipline" to "disc:dashboard",
    "Incidents" to "disc:incidents",
    "Sanctions" to "disc:sanctions",
    "Convocations" to "disc:convocations",
    "Justifications" to "disc:justifications",
    "Délibérations" to "disc:deliberations",
    "Statistiques discipline" to "disc:stats",
    "Configuration discipline" to "disc:config",
    "Historique présences" to "disc:historique",
    "Conduites bulletins" to "disc:conduites",
    "Dossier discipline" to "disc:dossier",
)

/**
 * Root composable. Services are resolved from Koin once and kept with `remember`. Navigation state
 * is plain Compose state local to this function, so every navigation helper below must run inside
 * it.
 */
@Composable
fun App() {
    val koin = getKoin()
    val prefs = remember { koin.get<AppPreferences>() }
    val config = remember { koin.get<ConfigStore>() }
    val api = remember { koin.get<EduApiClient>() }
    val license = remember { koin.get<LicenseManager>() }
    val lockManager = remember { koin.get<AppLockManager>() }
    val updateService = remember { koin.get<AppUpdateService>() }
    val updateInstaller = remember { koin.get<AppUpdateInstaller>() }
    // The lock and structure-scope flows are collected as state, so a new emission recomposes the
    // whole tree.
    val needsUnlock by lockManager.needsUnlock.collectAsState()
    val structureScope by prefs.structureScopeFlow.collectAsState()
    // Starts from the system setting. The `when` below replaces it only for an explicit "dark" or
    // "light" mode; "system" keeps the platform value.
    var dark = isSystemInDarkTheme()
    var themeMode by remember { mutableStateOf(prefs.themeMode) }
    // Normalise le mode de thème choisi (system / light / dark) puis le persiste.
    LaunchedEffect(themeMode) {
        // Example: " Dark " becomes "dark". An unknown value such as "auto", or a blank one, falls
        // back to "system" before it is published to `ThemeState` and saved.
        val normalized = themeMode.lowercase().trim().ifBlank { "system" }
        val mode = if (normalized in setOf("system", "light", "dark")) normalized else "system"
        ThemeState.mode.value = mode
        prefs.themeMode = mode
    }
    when (ThemeState.mode.value) {
        "dark" -> dark = true
        "light" -> dark = false
    }
    EduTheme(dark) {
        val routeState = remember { mutableStateOf(Route.SPLASH) }
        var route by routeState
        LaunchedEffect(Unit) { observeSessionExpiry(this, routeState) }
        var updateInfo by remember { mutableStateOf<AppUpdateInfo?>(null) }
        var readyUpdate by remember { mutableStateOf<ReadyUpdate?>(null) }
        var moduleTitle by remember { mutableStateOf<String?>(null) }
        var section by remember { mutableStateOf<MenuNode?>(null) }
        var webNode by remember { mutableStateOf<MenuNode?>(null) }
        var webSubtitle by remember { mutableStateOf("") }
        var webFromDashboard by remember { mutableStateOf(false) }
        var moduleDetail by remember { mutableStateOf<String?>(null) }
        var moduleFromSection by remember { mutableStateOf(false) }
        // Back stack of module titles. It only fills when one module opens another, and it is
        // popped by `leaveModule`.
        val moduleStack = remember { mutableStateListOf<String>() }
        // Holds the saveable state of each module, keyed by module title, so returning to a module
        // restores its `rememberSaveable` values.
        val holder = rememberSaveableStateHolder()
        // Titles whose state was registered in `holder`, kept so that state can be removed on
        // logout. It is a plain set, so changing it never triggers recomposition.
        val openedModules = remember { mutableSetOf<String>() }
        var moduleWebNode by remember { mutableStateOf<MenuNode?>(null) }
        // Non-null while the evaluations choice dialog is open. It carries the menu node and
        // whether the node came from a section.
        var evaluationsChoice by remember { mutableStateOf<Pair<MenuNode, Boolean>?>(null) }
        val accessBlock by AccessEvents.block.collectAsState()
        var accountWebNode by remember { mutableStateOf<MenuNode?>(null) }
        // Used as the `key` around `DashboardScreen`. Incrementing it throws away the dashboard's
        // remembered state and builds the screen again.
        var dashboardRefreshKey by remember { mutableStateOf(0) }

        // True when the server is treated as not supporting the "disc" page prefix for the current
        // API root.
        fun disciplineLegacy(): Boolean = ServerPageSupport.isUnsupported(prefs, "disc", api.apiRoot())

        // Ouvre un module depuis un autre module en empilant le module courant pour le retour.
        fun openNativeModule(title: String) {
            openedModules.add(title)
            moduleWebNode = null
            val current = moduleTitle
            if (route == Route.MODULE && current != null && current != title) {
                moduleStack.add(current)
            } else if (route != Route.MODULE) {
                moduleStack.clear()
            }
            moduleTitle = title
            route = Route.MODULE
        }

        // Entry from a menu or the dashboard. Unlike `openNativeModule`, it always starts a fresh
        // stack, so going back leaves the module area.
        fun startModule(title: String) {
            openedModules.add(title)
            moduleWebNode = null
            moduleStack.clear()
            moduleTitle = title
            route = Route.MODULE
        }

        // Pops the module stack first. Only when it is empty does the route go back, to the
        // section if the module was opened from one and `section` is still set, otherwise to the
        // dashboard.
        fun leaveModule() {
            moduleDetail = null
            moduleWebNode = null
            if (moduleStack.isNotEmpty()) {
                moduleTitle = moduleStack.removeAt(moduleStack.lastIndex)
                return
            }
            route = if (moduleFromSection && section != null) Route.SECTION else Route.DASHBOARD
        }

        // Choisit entre écran natif, rubrique ou page web pour une entrée de menu.
        fun openMenuEntry(node: MenuNode, fromSection: Boolean) {
            // Evaluation URLs are decided by the saved preference: "native" opens the module,
            // "web" opens the page, and any other value shows the choice dialog.
            val evaluationTarget = evaluationNativeFor(node.url)
            if (evaluationTarget != null) {
                when (prefs.evaluationsMode) {
                    "native" -> {
                        moduleFromSection = fromSection
                        startModule(evaluationTarget)
                    }
                    "web" -> {
                        webNode = node
                        webFromDashboard = !fromSection
                        route = Route.WEB
                    }
                    else -> evaluationsChoice = node to fromSection
                }
                return
            }
            val screen = nativeScreenFor(node)
            val prefix = if (screen != null) ServerPageSupport.prefixOf(screen) else null
            // The prefix is only checked when a native screen exists. A screen with no prefix is
            // never treated as unsupported.
            val unsupported = prefix != null && ServerPageSupport.isUnsupported(prefs, prefix, api.apiRoot())
            var legacy: String? = null
            if (unsupported && prefix == "disc") {
                // Example: "disc:incidents?x=1" is looked up as "incidents". If there is no
                // mapping, `legacy` stays null and the code falls through to the section and web
                // cases.
                legacy = LEGACY_DISCIPLINE_SCREENS[screen!!.removePrefix("disc:").substringBefore('?')]
            }
            if (legacy != null) {
                moduleFromSection = fromSection
                startModule(legacy)
                return
            }
            if (screen != null && !unsupported) {
                // Records the menu URL for the server page about to open. A null URL is stored as
                // an empty string.
                ServerPageSupport.lastEntryUrl = node.url ?: ""
                moduleFromSection = fromSection
                startModule(screen)
                return
            }
            // A node with children opens as a section. A leaf with a blank URL does nothing.
            if (node.children.isNotEmpty()) {
                section = node
                route = Route.SECTION
                return
            }
            if (!node.url.isNullOrBlank()) {
                webNode = node
                webFromDashboard = !fromSection
                route = Route.WEB
            }
        }

        // Startup: refresh school info, then branding within 2.5 s, ignoring failures. The splash
        // stays up until this effect picks the first real route.
        LaunchedEffect(Unit) {
            if (config.isConfigured()) {
                runCatching { license.refreshSchoolInfo() }
                withTimeoutOrNull(2500) { runCatching { api.refreshBranding() } }
            }
            route = when {
                !config.isConfigured() -> Route.WIZARD
                prefs.isLoggedIn -> Route.DASHBOARD
                prefs.isEvaluator -> Route.EVALUATOR
                else -> Route.LOGIN
            }
        }
        // Lève tout blocage d'accès en revenant à l'écran de connexion.
        LaunchedEffect(Unit) {
            // Every switch to LOGIN clears any pending access block, so a blocked account does not
            // carry over to the next login.
            snapshotFlow { route }.collect { if (it == Route.LOGIN) AccessEvents.restored() }
        }
        var lastUpdateCheck by remember { mutableStateOf(0L) }
        val updateScope = rememberCoroutineScope()
        val refreshTick = appRefreshTick()
        LaunchedEffect(route, refreshTick) {
            if (!config.isConfigured() || route == Route.SPLASH) return@LaunchedEffect
            // Adding 1 keeps the first tick (0) from matching the initial 0. The check then runs
            // once per refresh tick and not again on later route changes within that tick.
            val tick = refreshTick.toLong() + 1
            if (lastUpdateCheck == tick) return@LaunchedEffect
            lastUpdateCheck = tick
            updateScope.launch {
                // An update already found is kept. The ready-to-install update is read again on
                // every check.
                if (updateInfo == null) updateInfo = runCatching { updateService.checkForUpdate() }.getOrNull()
                readyUpdate = updateService.readyUpdate()
            }
        }
        // Recomputed on each recomposition so crash reports name the screen, e.g. "Module :
        // Incidents".
        CrashGuard.currentScreen = when (route) {
            Route.MODULE -> "Module : " + (moduleTitle ?: "")
            Route.WEB -> "Page web : " + (webNode?.label ?: "") + " (" + (webNode?.url ?: "") + ")"
            Route.SECTION -> "Rubrique : " + (section?.label ?: "")
            else -> route.name
        }
        val scheduler = remember { koin.get<SyncScheduler>() }
        val pendingLink by SchoolLink.pending.collectAsState()
        var linkHit by remember { mutableStateOf<SchoolHit?>(null) }
        val linkScope = rememberCoroutineScope()
        var linkError by remember { mutableStateOf<String?>(null) }

        // Bascule vers l'établissement choisi puis renvoie à la connexion après l'écran d'accueil.
        suspend fun openLinkedSchool(hit: SchoolHit) {
            val result = license.selectSchool(hit.id)
            result.onSuccess {
                prefs.rememberRecentSchool(hit)
                runCatching { license.refreshSchoolInfo() }
                withTimeoutOrNull(2500) { runCatching { api.refreshBranding() } }
                route = Route.SPLASH
                delay(2400)
                route = Route.LOGIN
            }
            if (result.exceptionOrNull() != null) {
                linkError = "Impossible d'ouvrir ${hit.name} pour le moment. Réessayez."
            }
        }

        // Waits until the splash is gone. The pending link is cleared before the lookup so each
        // link is handled once. An unconfigured app switches directly; a configured one asks
        // first, since it would leave the current school.
        LaunchedEffect(pendingLink, route) {
            val code = pendingLink ?: return@LaunchedEffect
            if (route == Route.SPLASH) return@LaunchedEffect
            SchoolLink.consume()
            val hit = runCatching { license.findSchool(code) }.getOrNull()
            when {
                hit == null -> linkError = "Aucun établissement ne correspond à ce lien."
                !config.isConfigured() -> openLinkedSchool(hit)
                else -> linkHit = hit
            }
        }
        // Confirmation dialog for a deep link. Opening runs in `linkScope` because the switch
        // suspends for the splash delay.
        linkHit?.let { hit ->
            AlertDialog(
                onDismissRequest = { linkHit = null },
                confirmButton = {
                    TextButton({
                        linkHit = null
                        linkScope.launch { openLinkedSchool(hit) }
                    }) { Text("Ouvrir") }
                },
                dismissButton = { TextButton({ linkHit = null }) { Text("Annuler") } },
                title = { Text("Ouvrir ${hit.name} ?") },
                text = {
                    Text(
                        if (config.isConfigured()) "Vous quitterez l'établissement actuel pour ${hit.name}."
                        else "L'application sera configurée pour ${hit.name}."
                    )
                },
            )
        }
        linkError?.let { error ->
            AlertDialog(
                onDismissRequest = { linkError = null },
                confirmButton = { TextButton({ linkError = null }) { Text("OK") } },
                title = { Text("Établissement") },
                text = { Text(error) },
            )
        }
        // Counter of logout requests, held for the whole process. Only requests made after this
        // composition started count (a recreated activity meets the earlier ones), and the
        // logged-in test ignores requests after the session has ended.
        val logoutStart = remember { SessionActions.logoutRequests.value }
        val logoutRequest by SessionActions.logoutRequests.collectAsState()
        LaunchedEffect(logoutRequest) {
            if (logoutRequest > logoutStart && prefs.isLoggedIn) {
                api.logout()
                route = Route.LOGIN
            }
        }
        // Oublie l'état des modules ouverts à la déconnexion et relance la synchro au tableau de bord.
        LaunchedEffect(route) {
            when (route) {
                Route.LOGIN, Route.WIZARD -> {
                    openedModules.forEach { holder.removeState(it) }
                    openedModules.clear()
                    moduleStack.clear()
                    DashboardReturn.reset()
                }
                Route.DASHBOARD -> {
                    scheduler.trigger()
                    runCatching { config.load()?.let { scheduleBackgroundSync(it.syncIntervalSec / 60) } }
                }
                else -> Unit
            }
        }
        val notesRepository = remember { koin.get<SaisieNotesRepository>() }
        val appScope = rememberCoroutineScope()
        // On every resume of a logged-in session, pending notes are pushed in the background with
        // failures ignored, and a sync is triggered.
        LifecycleResumeEffect(Unit) {
            if (prefs.isLoggedIn && notesRepository.pendingCount() > 0) {
                appScope.launch { runCatching { notesRepository.syncPending() } }
            }
            if (prefs.isLoggedIn) scheduler.trigger()
            onPauseOrDispose { }
        }
        // Each back handler is enabled for one route only. Back from the wizard returns to login
        // only when a school is already configured.
        PlatformBackHandler(route == Route.WIZARD && config.isConfigured()) { route = Route.LOGIN }
        PlatformBackHandler(route == Route.MODULE) {
            // Inside a module, back first closes an embedded web page, then leaves the module.
            if (moduleWebNode != null) moduleWebNode = null else leaveModule()
        }
        PlatformBackHandler(route == Route.SECTION) { route = Route.DASHBOARD }
        PlatformBackHandler(route == Route.WEB) {
            route = if (webFromDashboard) Route.DASHBOARD else Route.SECTION
        }
        // Children drawn later in this Box sit above earlier ones, so every overlay after the
        // Surface covers the routed screen.
        Box(Modifier.fillMaxSize()) {
            Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                // Full logout: cancels background sync (errors ignored), logs out, then shows
                // login.
                val logout: () -> Unit = {
                    runCatching { cancelBackgroundSync() }
                    api.logout()
                    route = Route.LOGIN
                }
                when (route) {
                    Route.SPLASH -> SplashScreen()
                    Route.WIZARD -> SetupWizardScreen(onConfigured = { route = Route.LOGIN })
                    Route.LOGIN -> LoginScreen(
                        onLoggedIn = { route = Route.DASHBOARD },
                        onDeviceWait = { route = Route.DEVICE_WAIT },
                        onChangeSchool = { route = Route.WIZARD },
                        onEvaluator = { route = Route.EVALUATOR },
                    )
                    Route.EVALUATOR -> EvaluatorSpace(onLeave = { route = Route.LOGIN })
                    Route.DEVICE_WAIT -> DeviceWaitScreen(onApproved = { route = Route.DASHBOARD }, onCancel = logout)
                    Route.DASHBOARD -> key(dashboardRefreshKey) {
                        DashboardScreen(
                            onGroupSelected = { node, _ ->
                                webSubtitle = ""
                                openMenuEntry(node, false)
                            },
                            onOpenModule = {
                                moduleFromSection = false
                                startModule(it)
                            },
                        )
                    }
                    // If `section` is null, nothing is drawn for this route.
                    Route.SECTION -> section?.let { current ->
                        SectionScreen(
                            current,
                            onBack = { route = Route.DASHBOARD },
                            onOpenEntry = {
                                webSubtitle = current.label
                                openMenuEntry(it, true)
                            },
                        )
                    }
                    Route.MODULE -> {
                        val title = moduleTitle.orEmpty()
                        // The module title is the saveable-state key, so two modules never share
                        // `rememberSaveable` values.
                        holder.SaveableStateProvider(title) {
                            val web = moduleWebNode
                            when {
                                web != null -> WebModuleScreen(web, webSubtitle, { moduleWebNode = null })
                                // Legacy discipline screens appear only for legacy titles while
                                // the server lacks discipline pages. Other titles go to their
                                // native screen, or to `ModulePlaceholder`.
                                title in LEGACY_DISCIPLINE && disciplineLegacy() ->
                                    LegacyDisciplineScreen(title, ::leaveModule) { openNativeModule(it) }
                                title == "Discipline" -> DisciplineScreen(::leaveModule)
                                title == "Enseignants" -> TeachersDirectoryScreen(::leaveModule)
                                title == "Ressources" -> ResourcesScreen(::leaveModule)
                                title == "Publication résultats" -> ResultsPublishScreen(::leaveModule)
                                title == "Autorisations profil" -> ProfileGrantsScreen(::leaveModule)
                                title == "Notifications" -> NotificationsScreen(::leaveModule, ::openNativeModule)
                                title == "Mon profil" -> ProfileScreen(::leaveModule, logout, { route = Route.WIZARD }, themeMode, { themeMode = it }, ::openNativeModule)
                                title == "Présences" -> PresencesScreen(::leaveModule)
                                title == "Présences discipline" -> DisciplinePresencesScreen(::leaveModule)
                                title == "Mon dossier" -> StudentFileScreen(::leaveModule)
                                title == "Cartes élèves" || title == "Ma carte d'élève" -> StudentCardScreen(::leaveModule)
                                title == "Scanner QR" -> DisciplineQrScreen(::leaveModule)
                                title == "Bulletins" -> BulletinsScreen(::leaveModule)
                                title == "Liste élèves" -> { var dossier by remember { mutableStateOf<String?>(null) }
                                    dossier?.let { StudentFileScreen({ dossier = null }, it) } ?: StudentsByClassScreen(::leaveModule) { dossier = it.matricule } }
                                title == "Mon horaire" -> TimetableScreen(::leaveModule)
                                title == "Notes" -> NotesScreen(::leaveModule)
                                title == "Appareils & sessions" -> TrustedDevicesScreen(::leaveModule)
                                title == "Appareils" -> DevicesScreen(::leaveModule)
                                title == "Codes d'accès" -> AccessCodesScreen(::leaveModule)
                                title == "Ma fiche d'identité" -> TeacherIdentityScreen(::leaveModule)
                                title == "Site web de l'école" -> SchoolWebsiteScreen(::leaveModule)
                                title == "Visite 3D de la bibliothèque" -> SchoolLibrary3DScreen(::leaveModule)
                                title == "Licence et abonnement" -> SubscriptionScreen(::leaveModule) { label, url -> moduleWebNode = MenuNode("module.web", label, url = url) }
                                // Saisie des notes ; sans service de saisie, la page web des notes du primaire.
                                title == "Notes Primaire/Préscolaire" -> SaisieNotesScreen(::leaveModule, ::openNativeModule,
                                    { label, path -> moduleWebNode = MenuNode("evaluations.web", label, url = path) }) {
                                    WebModuleScreen(MenuNode("evaluations.web", title, url = "evaluations/interfaceevaluationprimaire.php"), webSubtitle, ::leaveModule)
                                }
                                title == "Fiche de centralisation" -> CentralisationScreen(::leaveModule) { label, path ->
                                    moduleWebNode = MenuNode("evaluations.web", label, url = path)
                                }
                                title == "Système" -> SystemHubScreen(::leaveModule, ::openNativeModule)
                                title == "Utilisateurs" -> SystemUsersScreen(::leaveModule)
                                title == "Rôles" -> SystemRolesScreen(::leaveModule)
                                title == "Audit" -> SystemAuditScreen(::leaveModule)
                                title == "Installation" -> SystemInstallationScreen(::leaveModule)
                                title == "Sessions" -> SystemSessionsScreen(::leaveModule)
                                title == "Stockage R2" -> SystemStorageScreen(::leaveModule)
                                title == "Connexions" -> SystemConnectionsScreen(::leaveModule)
                                title == "Modèles bulletins" -> SystemBulletinModelsScreen(::leaveModule)
                                title == "Recherche" -> SystemSearchScreen(::leaveModule)
                                title == "Messagerie système" -> SystemMessagingScreen(::leaveModule)
                                title == "Licence" -> SystemLicenseScreen(::leaveModule)
                                title == "Hub secrétariat" -> SecretariatHubScreen(::leaveModule)
                                title == "Vue consolidée" -> ComplexeScreen(::leaveModule)
                                title == "Gestion des écoles" -> ComplexeScreen(::leaveModule, ComplexeNav.List)
                                title == "Mon école" -> ComplexeScreen(::leaveModule, structureScope?.let { ComplexeNav.Structure(it) } ?: ComplexeNav.List)
                                title == "Rapports finance" -> FinanceReportsScreen(::leaveModule)
                                title == "Évaluations (application)" -> EvaluatorAdminScreen(::leaveModule, { label, path -> moduleWebNode = MenuNode("evaluations.web", label, url = path) }, ::openNativeModule)
                                title == "Comptabilité" -> PaymentEntryScreen(::leaveModule)
                                title == "Bibliothèque" -> LibraryScreen(::leaveModule)
                                title == "Règlement & engagement" -> EngagementScreen(::leaveModule)
                                title == "Centre de synchronisation" -> SyncCenterScreen(::leaveModule)
                                title == SYNC_ASSISTANT -> SyncAssistantScreen(::leaveModule)
                                title == "Mes évaluations" -> PortalEvaluationsScreen(::leaveModule)
                                title == "Situation financière" -> PortalFinancesScreen(::leaveModule)
                                title == "Communiqués" -> PortalAnnoncesScreen(::leaveModule)
                                title == "Mon macaron" -> PortalExamenScreen(::leaveModule)
                                title == "Factures & reçus" -> PortalFacturesScreen(::leaveModule)
                                title == "Mes bulletins" -> PortalBulletinsScreen(::leaveModule)
                                title == "Codes famille" -> PortalFamilleScreen(::leaveModule)
                                title == "Mon espace complet" -> PortalMenuScreen(::leaveModule) { openMenuEntry(it, false) }
                                // The registries are tried in turn; a title none of them draws gets the placeholder.
                                else -> if (!FinanceRegistryScreen(title, ::leaveModule, ::openNativeModule) &&
                                    !LibraryRegistryScreen(title, ::leaveModule, ::openNativeModule) &&
                                    !SectionsRegistryScreen(title, ::leaveModule, ::openNativeModule) &&
                                    !PortalsRegistryScreen(title, ::leaveModule, ::openNativeModule) &&
                                    !EvaluationsRegistryScreen(title, ::leaveModule, ::openNativeModule)
                                ) ModulePlaceholder(title, ::leaveModule, logout)
                            }
                        }
                    }
                    Route.WEB -> webNode?.let { node ->
                        WebModuleScreen(node, webSubtitle, {
                            route = if (webFromDashboard) Route.DASHBOARD else Route.SECTION
                        })
                    }
                    else -> Unit
                }
            }
            // Only applies to a logged-in session on content routes, so login, setup and splash
            // are never covered.
            val accountBlocked = accessBlock != null && prefs.isLoggedIn &&
                route in setOf(Route.DASHBOARD, Route.SECTION, Route.MODULE, Route.WEB)
            if (accountBlocked) {
                // Clears the block and resets navigation to a rebuilt dashboard, then triggers a
                // sync with errors ignored.
                val onRestored: () -> Unit = {
                    AccessEvents.restored()
                    accountWebNode = null
                    moduleWebNode = null
                    moduleStack.clear()
                    route = Route.DASHBOARD
                    dashboardRefreshKey++
                    runCatching { scheduler.trigger() }
                }
                val accountWeb = accountWebNode
                if (accountWeb != null) {
                    // Closing the account web page checks access again through a branding refresh.
                    // Only a success restores the session; otherwise the account state screen
                    // returns.
                    WebModuleScreen(accountWeb, webSubtitle, {
                        accountWebNode = null
                        appScope.launch {
                            if (api.refreshBranding().isSuccess) onRestored()
                        }
                    })
                } else {
                    AccountStateScreen(
                        accessBlock ?: AccessBlock(),
                        onRestored,
                        { label, path -> accountWebNode = MenuNode("account.web", label, url = path) },
                        {
                            // Signs out from the blocked state. It also clears the block, so the
                            // next login starts clean.
                            runCatching { cancelBackgroundSync() }
                            api.logout()
                            AccessEvents.restored()
                            accountWebNode = null
                            route = Route.LOGIN
                        },
                    )
                }
            }
            // Keyed on the boolean, so it runs whenever a block appears or clears. Clearing drops
            // any account page that was still open.
            LaunchedEffect(accessBlock == null) {
                if (accessBlock == null) accountWebNode = null
            }
            // The lock screen covers only content routes and is drawn above the account block
            // overlay.
            val locked = needsUnlock && lockManager.isEnabled &&
                route !in setOf(Route.SPLASH, Route.WIZARD, Route.LOGIN, Route.DEVICE_WAIT)
            if (locked) {
                AppLockScreen()
            }
            // The first callback picks the native module and the second the web page; with
            // `remember` true, the choice is saved so `openMenuEntry` skips this dialog later. The
            // third callback just closes it.
            evaluationsChoice?.let { (node, fromSection) ->
                EvaluationsChoiceDialog(
                    { remember ->
                        if (remember) prefs.evaluationsMode = "native"
                        evaluationsChoice = null
                        moduleFromSection = fromSection
                        // Falls back to a fixed title if the node's URL no longer maps to an
                        // evaluation screen.
                        startModule(evaluationNativeFor(node.url) ?: "Évaluations (application)")
                    },
                    { remember ->
                        if (remember) prefs.evaluationsMode = "web"
                        evaluationsChoice = null
                        webNode = node
                        webFromDashboard = !fromSection
                        route = Route.WEB
                    },
                    { evaluationsChoice = null },
                )
            }
            // The crash report dialog is hidden behind the lock and during the splash.
            if (!locked && route != Route.SPLASH) {
                CrashReportDialog()
            }
            // Notifications are active only on unlocked, unblocked content routes. A tapped target
            // opens on top of the current module, and `moduleFromSection` is false so the final
            // return goes to the dashboard.
            InAppNotificationHost(
                !locked && !accountBlocked &&
                    route in setOf(Route.DASHBOARD, Route.SECTION, Route.MODULE, Route.WEB)
            ) { target ->
                moduleFromSection = false
                openNativeModule(target)
            }
            // The ready banner is hidden while an update dialog is pending. Install runs only if
            // the platform allows it; otherwise the permission settings open.
            if (!locked && updateInfo == null) {
                UpdateReadyBanner(
                    readyUpdate,
                    {
                        if (updateInstaller.canInstall()) {
                            updateService.installReady()
                        } else {
                            updateInstaller.openInstallPermissionSettings()
                        }
                    },
                    { readyUpdate = null },
                )
            }
            updateInfo?.let { info ->
                if (!locked) {
                    // A forced update cannot be dismissed. Snoozing passes the remote version code
                    // to the update service.
                    AppUpdateGate(
                        info,
                        updateInstaller,
                        info.forced,
                        { updateService.snooze(info.remote.versionCode) },
                        { if (!info.forced) updateInfo = null },
                    )
                }
            }
        }
    }
}

/**
 * Shown for any module title not handled natively above. "Mon profil" offers logout in place of a
 * back button.
 */
@Composable internal fun ModulePlaceholder(title: String, onBack: () -> Unit, onLogout: () -> Unit) {
    com.dortarel.edumanage.ui.components.EduGradientBackground {
        Column(modifier = Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            com.dortarel.edumanage.ui.components.EduScreenHeader(title.ifBlank { "Module" }, onBack = onBack)
            Column(modifier = Modifier.fillMaxSize().padding(top = 24.dp), verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally) {
                EduLogo(72.dp)
                com.dortarel.edumanage.ui.components.EduEmptyState(
                    "Module indisponible",
                    "Ce module n'est pas activé pour votre établissement ou votre rôle.",
                )
                if (title == "Mon profil") EduPrimaryButton("Se déconnecter", onLogout)
                else TextButton(onBack) { Text("Retour") }
            }
        }
    }
}

// Écrans de discipline natifs utilisés quand le serveur ne fournit pas les pages de discipline.
@Composable internal fun LegacyDisciplineScreen(slug: String, onBack: () -> Unit, onOpen: (String) -> Unit) {
    when (slug) {
        "Discipline" -> DisciplineHubScreen(onBack, onOpen)
        "Dashboard discipline" -> DisciplineDashboardScreen(onBack)
        "Incidents" -> DisciplineIncidentsScreen(onBack)
        "Sanctions" -> DisciplineSanctionsScreen(onBack)
        "Convocations" -> DisciplineConvocationsScreen(onBack)
        "Justifications" -> DisciplineJustificationsScreen(onBack)
        "Délibérations" -> DisciplineDeliberationsScreen(onBack)
        "Statistiques discipline" -> DisciplineStatsScreen(onBack)
        "Configuration discipline" -> DisciplineConfigScreen(onBack)
        "Historique présences" -> DisciplineHistoryScreen(onBack)
        "Conduites bulletins" -> DisciplineConduiteScreen(onBack)
        "Dossier discipline" -> DisciplineDossierScreen(onBack)
        else -> DisciplineHubScreen(onBack, onOpen)
    }
}

/**
 * Fixed empty state inside `NativePage`, with back handled by `onBack`.
 */
@Composable internal fun DirectionOnly(title: String, onBack: () -> Unit) {
    NativePage(title, onBack) {
        EduEmptyState(
            "Réservé à la direction",
            "Cette page est accessible uniquement à la direction de l'établissement.",
        )
    }
}
