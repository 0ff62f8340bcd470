/*
 * Defines the finance and discipline server-page modules and the hub section names that routeFor
 * and webUrl treat as path prefixes. Discipline routes are derived from its slug-to-path table.
 * financeLabelFor and disciplineLabelFor turn a matching URL into a prefixed slug label, with its
 * parameters added as an escaped query.
 */
package com.dortarel.edumanage.ui.screens.finance

/**
 * Checked in order as a path prefix such as "primaire/". A section outside this list is never
 * turned into a web path prefix.
 */
val HUB_SECTIONS = listOf("maternelle", "primaire")

val FinanceModule = ServerPageModule(
    apiBase = "/finance",
    prefix = "fin",
    defaultTitle = "Comptabilité",
    pages = FINANCE_PAGES,
    webPaths = FINANCE_WEB_PATHS,
)

/**
 * Maps each slug to its web path for webUrl. The same table produces DISCIPLINE_PAGES, so adding
 * an entry here also makes that path routable.
 */
val DISCIPLINE_WEB_PATHS = mapOf(
    "dashboard" to "discipline/interfaceDashboardDiscipline.php",
    "presences" to "discipline/interfacePresencesDiscipline.php",
    "incidents" to "discipline/interfaceIncidents.php",
    "signaler" to "discipline/interfaceSignalerIncident.php",
    "sanctions" to "discipline/interfaceSanctions.php",
    "dossier" to "discipline/interfaceDossierEleve.php",
    "deliberations" to "discipline/interfaceDeliberations.php",
    "deliberation" to "discipline/interfaceDetailDeliberation.php",
    "stats" to "discipline/interfaceStatsDiscipline.php",
    "justifications" to "discipline/interfaceJustifications.php",
    "convocations" to "discipline/interfaceConvocations.php",
    "conseil" to "discipline/interfaceConseil.php",
    "sanctions_moteur" to "discipline/interfaceSanctionsMoteur.php",
    "bareme" to "discipline/interfaceBareme.php",
    "points" to "discipline/interfacePointsConduite.php",
    "conduites" to "discipline/interfaceConduiteBulletins.php",
    "historique" to "discipline/interfaceHistoriquePresences.php",
    "reglement" to "discipline/interfaceReglementInterieur.php",
    "config_roi" to "discipline/interfaceConfigROI.php",
    "articles_roi" to "discipline/interfaceArticlesROI.php",
    "config" to "discipline/interfaceConfigDiscipline.php",
    "acces" to "discipline/interfaceAccesDiscipline.php",
)

// Lower-cased web path -> "disc:<slug>" route key.
val DISCIPLINE_PAGES = DISCIPLINE_WEB_PATHS.entries
    .associate { (slug, path) -> path.lowercase() to "disc:$slug" }

/**
 * The keys of DISCIPLINE_PAGES are lower-cased because routeFor lower-cases the path before the
 * lookup, so mixed-case paths still match.
 */
val DisciplineModule = ServerPageModule(
    apiBase = "/discipline",
    prefix = "disc",
    defaultTitle = "Discipline",
    pages = DISCIPLINE_PAGES,
    webPaths = DISCIPLINE_WEB_PATHS,
)

val SERVER_PAGE_MODULES = listOf(FinanceModule, DisciplineModule)

/**
 * Maps twelve discipline slugs to French titles, and each of these slugs is also a key of
 * DISCIPLINE_WEB_PATHS.
 */
val LEGACY_DISCIPLINE_SCREENS = mapOf(
    "dashboard" to "Dashboard discipline", "incidents" to "Incidents", "sanctions" to "Sanctions",
    "justifications" to "Justifications", "convocations" to "Convocations",
    "deliberations" to "Délibérations", "stats" to "Statistiques discipline",
    "config" to "Configuration discipline", "historique" to "Historique présences",
    "conduites" to "Conduites bulletins", "dossier" to "Dossier discipline",
    "presences" to "Présences discipline",
)


/**
 * Returns null whenever routeFor does. Unlike webUrl, it keeps section and vue in the query, in
 * the map's insertion order, escaped the same way as in webUrl.
 */
fun financeLabelFor(url: String): String? = FinanceModule.routeFor(url)?.let { (slug, params) ->
    "fin:$slug" + params.entries.joinToString("&") { (k, v) ->
        "$k=" + v.replace("%", "%25").replace(" ", "%20").replace("&", "%26")
    }.takeIf { it.isNotBlank() }?.let { "?$it" }.orEmpty()
}

/**
 * For example, "primaire/discipline/interfaceIncidents.php?id=4" gives
 * "disc:incidents?id=4&section=primaire".
 */
fun disciplineLabelFor(url: String): String? = DisciplineModule.routeFor(url)?.let { (slug, params) ->
    "disc:$slug" + params.entries.joinToString("&") { (k, v) ->
        "$k=" + v.replace("%", "%25").replace(" ", "%20").replace("&", "%26")
    }.takeIf { it.isNotBlank() }?.let { "?$it" }.orEmpty()
}
