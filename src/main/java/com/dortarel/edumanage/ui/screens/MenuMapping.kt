/*
 * Turns menu entries from the API into what the app shows: a Material icon for each Font Awesome
 * name, a tint picked from the first dotted segment of the key, the label of a native Compose
 * screen when one exists, and an absolute link otherwise. Two private read-only tables feed the
 * screen lookup. One is keyed by the exact menu key and one by a normalized page path. Several
 * keys or paths may share a label, so one screen can serve many entries. Unknown icon names fall
 * back to Icons.Outlined.Apps and unknown sections to EduColors.primary. Nothing here holds
 * mutable state, so calls may come in any order.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material.icons.outlined.Analytics
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.outlined.ArrowDownward
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.Book
import androidx.compose.material.icons.outlined.Bookmark
import androidx.compose.material.icons.outlined.Brush
import androidx.compose.material.icons.outlined.Business
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.material.icons.outlined.Campaign
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material.icons.outlined.Dashboard
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Difference
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.Fingerprint
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Gavel
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.HourglassEmpty
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.Label
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.LibraryBooks
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.ListAlt
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.LockOpen
import androidx.compose.material.icons.outlined.MedicalServices
import androidx.compose.material.icons.outlined.Memory
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.MilitaryTech
import androidx.compose.material.icons.outlined.Money
import androidx.compose.material.icons.outlined.Newspaper
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.PersonRemove
import androidx.compose.material.icons.outlined.PersonSearch
import androidx.compose.material.icons.outlined.PhonelinkLock
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material.icons.outlined.Psychology
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.QrCode
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material.icons.outlined.Receipt
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Rule
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.School
import androidx.compose.material.icons.outlined.Science
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Sort
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material.icons.outlined.Upload
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material.icons.outlined.ViewInAr
import androidx.compose.material.icons.outlined.ViewModule
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material.icons.outlined.Work
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

import com.dortarel.edumanage.data.network.MenuNode
import com.dortarel.edumanage.ui.screens.finance.FINANCE_PAGES
import com.dortarel.edumanage.ui.screens.finance.disciplineLabelFor
import com.dortarel.edumanage.ui.screens.finance.financeLabelFor
import com.dortarel.edumanage.ui.screens.librarynative.LIBRARY_PAGES
import com.dortarel.edumanage.ui.screens.portals.PORTAL_PAGES
import com.dortarel.edumanage.ui.theme.EduColors

/**
 * Clés de menu reçues de l'API → écran Compose natif.
 */
private val NATIVE_SCREENS = mapOf(
    "eleves.presence" to "Présences",
    "eleves.engagement" to "Règlement & engagement",
    "portail.engagement" to "Règlement & engagement",
    "eleves.codes_acces" to "Codes d'accès",
    "eleves.gestion" to "Liste élèves",
    "eleves.liste_nominative" to "Liste élèves",
    "eleves.inscriptions" to "Liste élèves",
    "personnel.enseignants" to "Enseignants",
    "personnel.liste_enseignants" to "Enseignants",
    "pedagogie.enseignants" to "Enseignants",
    "pedagogie.ressources" to "Ressources",
    "portail.mon_dossier" to "Mon dossier",
    "portail.dossier" to "Mon dossier",
    "portail.dashboard" to "Portail élève",
    // Informations & Notifications (avis / communiqués)
    "portail.communiques" to "Notifications",
    "portail.messages" to "Notifications",
    // Appel du personnel
    "personnel.presences" to "Présences",
    // Complexe
    "complexe.dashboard" to "Vue consolidée",
    "complexe.ecoles" to "Gestion des écoles",
    "complexe.mon_ecole" to "Mon école",
    // Secrétariat
    "secretariat.hub" to "Hub secrétariat",
    // Discipline / QR
    "discipline.scan_qr" to "Scanner QR",
    "cartes.consulter" to "Cartes élèves",
    "portail.carte" to "Ma carte d'élève",
    // Bibliothèque
    "bibliotheque.prets" to "Bibliothèque",
    "bibliotheque.catalogue" to "Bibliothèque",
    // Système & accès
    "systeme" to "Système",
    "systeme.appareils" to "Appareils & sessions",
    "systeme.utilisateurs" to "Utilisateurs",
    "systeme.resultats" to "Publication résultats",
    "systeme.profil_grants" to "Autorisations profil",
    "systeme.roles" to "Rôles",
    "systeme.audit" to "Audit",
    "systeme.installation" to "Installation",
    "systeme.modeles_bulletins" to "Modèles bulletins",
    "systeme.sessions" to "Sessions",
    "systeme.licence" to "Licence",
    "systeme.stockage" to "Stockage R2",
    "systeme.messagerie" to "Messagerie système",
    "systeme.connexions" to "Connexions",
    "recherche" to "Recherche",
    // Emplois du temps
    "horaires.grille" to "Mon horaire",
    "pedagogie.horaires" to "Mon horaire",
    // Messagerie
    "messagerie.notifications" to "Notifications",
    "messagerie.annonces" to "Notifications",
    // Profil
    "portail.profil" to "Mon profil",
    "configuration.profil" to "Mon profil",
)

// Chemins de pages (sans requête ni fragment, en minuscules) → écran natif.
private val NATIVE_PAGES = mapOf(
    // Vie scolaire / pédagogie
    "eleves/interfacepresence.php" to "Présences",
    "presence/interfaceappeleleves.php" to "Présences",
    "eleves/interfaceengagement.php" to "Règlement & engagement",
    // Sécurité & données
    "interfacegestioncodesacces.php" to "Codes d'accès",
    "eleves/interfacegestioneleve.php" to "Liste élèves",
    "eleves/interfacelistenominative.php" to "Liste élèves",
    "eleves/interfaceinscription.php" to "Liste élèves",
    "enseignants/interfacegestionenseignant.php" to "Enseignants",
    "enseignants/interfaceenseignant.php" to "Enseignants",
    "interfaceressourcespedagogiques.php" to "Ressources",
    // Finance
    "comptabilite/interfaceenregistrerpaiement.php" to "Comptabilité",
    // Complexe
    "complexe/interfacegestionstructures.php" to "Gestion des écoles",
    // Secrétariat, discipline & bibliothèque
    "secretariat/dashboard_hub.php" to "Hub secrétariat",
    "discipline/interfacescanqr.php" to "Scanner QR",
    "bibliotheque/prets.php" to "Bibliothèque",
    "bibliotheque/catalogue.php" to "Bibliothèque",
    // Système & accès
    "interfacegestionutilisateur.php" to "Utilisateurs",
    "interfacegestionroles.php" to "Rôles",
    "interfaceauditlogs.php" to "Audit",
    "interfaceappareils.php" to "Appareils & sessions",
    "interfaceconfigsession.php" to "Sessions",
    "interfacelicence.php" to "Licence",
    "interfacestockage.php" to "Stockage R2",
    "check_installation_status.php" to "Installation",
    "interfacehistoriqueconnexions.php" to "Connexions",
    "interfacerecherche.php" to "Recherche",
    "interfacemessagerie.php" to "Messagerie système",
    // Emplois du temps
    "horaire/interfacehoraire.php" to "Mon horaire",
    "classes/interfacehoraire.php" to "Mon horaire",
)

/**
 * Icônes des menus : le nom d'icône Font Awesome reçu est converti en icône Material.
 * Un nom inconnu prend [Icons.Outlined.Apps].
 */
fun menuIcon(faName: String): ImageVector =
    when (faName.removePrefix("").lowercase()) {
        // ── Noms courants
        "bell" -> Icons.Outlined.NotificationsActive
        "clock" -> Icons.Outlined.Schedule
        "credit-card" -> Icons.Outlined.CreditCard
        "file-alt" -> Icons.Outlined.Description
        "book" -> Icons.Outlined.Book
        "sliders-h" -> Icons.Outlined.Settings
        "user-cog" -> Icons.Outlined.Edit
        "user-tie" -> Icons.Outlined.Work
        "hand-holding" -> Icons.Outlined.Payments
        "qrcode" -> Icons.Outlined.QrCode
        "users" -> Icons.Outlined.Groups
        "tasks" -> Icons.Outlined.Rule
        "bookmark" -> Icons.Outlined.Bookmark
        "graduation-cap" -> Icons.Outlined.School
        "user-graduate" -> Icons.Outlined.School
        "lock" -> Icons.Outlined.Lock
        "shield-alt" -> Icons.Outlined.Security
        "lock-open" -> Icons.Outlined.LockOpen
        "file-medical" -> Icons.Outlined.Description
        "barcode" -> Icons.Outlined.QrCode2
        "print" -> Icons.Outlined.Print
        "chart-line" -> Icons.Outlined.Analytics
        "chart-bar" -> Icons.Outlined.BarChart
        "exclamation-triangle" -> Icons.Outlined.Warning
        "chalkboard-teacher" -> Icons.Outlined.Groups
        "medal" -> Icons.Outlined.MilitaryTech
        "user-check" -> Icons.Outlined.VerifiedUser
        "globe" -> Icons.Outlined.Language
        "envelope" -> Icons.Outlined.Email
        "user-shield" -> Icons.Outlined.VerifiedUser
        "cogs" -> Icons.Outlined.Settings
        "cube" -> Icons.Outlined.ViewInAr
        "folder-open" -> Icons.Outlined.FolderOpen
        "cloud-upload-alt" -> Icons.Outlined.CloudUpload
        "key" -> Icons.Outlined.Key
        "cloud" -> Icons.Outlined.Cloud
        "hourglass" -> Icons.Outlined.HourglassEmpty
        "search" -> Icons.Outlined.Search
        "list" -> Icons.Outlined.ListAlt
        "laptop-house" -> Icons.Outlined.PhonelinkLock
        "plus" -> Icons.Outlined.AddCircleOutline
        "history" -> Icons.Outlined.History
        "award" -> Icons.Outlined.MilitaryTech
        "home" -> Icons.Outlined.Home
        "copy" -> Icons.Outlined.ContentCopy
        "store" -> Icons.Outlined.Storefront
        "file-signature" -> Icons.Outlined.Description
        "cog" -> Icons.Outlined.Settings
        "id-card" -> Icons.Outlined.Badge
        "calendar-day" -> Icons.Outlined.CalendarToday
        "stethoscope" -> Icons.Outlined.MedicalServices
        "user-times" -> Icons.Outlined.PersonRemove
        "user-minus" -> Icons.Outlined.PersonRemove
        "user-plus" -> Icons.Outlined.PersonAdd
        // ── Autres noms du catalogue
        "sliders" -> Icons.Outlined.Settings
        "arrow-circle-up" -> Icons.Outlined.ArrowUpward
        "inventory" -> Icons.Outlined.Inventory2
        "clipboard-check" -> Icons.Outlined.Rule
        "arrow-up-right-from-square" -> Icons.Outlined.OpenInNew
        "analytics" -> Icons.Outlined.Analytics
        "language" -> Icons.Outlined.Language
        "view-module" -> Icons.Outlined.ViewModule
        "clipboard-list" -> Icons.Outlined.ListAlt
        "door-open" -> Icons.Outlined.Business
        "balance-scale" -> Icons.Outlined.Gavel
        "fingerprint" -> Icons.Outlined.Fingerprint
        "camera" -> Icons.Outlined.PhotoCamera
        "bullhorn" -> Icons.Outlined.Campaign
        "arrow-up" -> Icons.Outlined.ArrowUpward
        "book-reader" -> Icons.Outlined.Book
        "groups" -> Icons.Outlined.Groups
        "external-link-alt" -> Icons.Outlined.OpenInNew
        "images" -> Icons.Outlined.Image
        "calculator" -> Icons.Outlined.AccountBalance
        "layers" -> Icons.Outlined.Layers
        "memory" -> Icons.Outlined.Memory
        "psychology" -> Icons.Outlined.Psychology
        "dashboard" -> Icons.Outlined.Dashboard
        "hourglass-start" -> Icons.Outlined.HourglassEmpty
        "school" -> Icons.Outlined.School
        "trophy" -> Icons.Outlined.EmojiEvents
        "unlock-alt" -> Icons.Outlined.LockOpen
        "upload" -> Icons.Outlined.Upload
        "wallet" -> Icons.Outlined.AccountBalanceWallet
        "archive" -> Icons.Outlined.Archive
        "calendar-check" -> Icons.Outlined.Rule
        "calendar-today" -> Icons.Outlined.CalendarToday
        "search-plus" -> Icons.Outlined.Search
        "tachometer-alt" -> Icons.Outlined.Dashboard
        "gauge-high" -> Icons.Outlined.Dashboard
        "calendar-alt" -> Icons.Outlined.CalendarToday
        "calendar" -> Icons.Outlined.CalendarToday
        "campaign" -> Icons.Outlined.Campaign
        "microchip" -> Icons.Outlined.Memory
        "th" -> Icons.Outlined.ViewModule
        "add" -> Icons.Outlined.AddCircleOutline
        "ban" -> Icons.Outlined.Warning
        "map" -> Icons.Outlined.Explore
        "tag" -> Icons.Outlined.Label
        "bolt" -> Icons.Outlined.Bolt
        "link" -> Icons.Outlined.Link
        "menu" -> Icons.Outlined.Menu
        "redo" -> Icons.Outlined.Refresh
        "rule" -> Icons.Outlined.Rule
        "save" -> Icons.Outlined.Save
        "send" -> Icons.Outlined.Send
        "sort" -> Icons.Outlined.Sort
        "swap" -> Icons.Outlined.SwapHoriz
        "tune" -> Icons.Outlined.Settings
        "sort-amount-down" -> Icons.Outlined.Sort
        "phonelink-lock" -> Icons.Outlined.PhonelinkLock
        "badge" -> Icons.Outlined.Badge
        "brain" -> Icons.Outlined.Psychology
        "brush" -> Icons.Outlined.Brush
        "clone" -> Icons.Outlined.ContentCopy
        "coins" -> Icons.Outlined.Money
        "email" -> Icons.Outlined.Email
        "gavel" -> Icons.Outlined.Gavel
        "gears" -> Icons.Outlined.Settings
        "group" -> Icons.Outlined.Group
        "image" -> Icons.Outlined.Image
        "label" -> Icons.Outlined.Label
        "magic" -> Icons.Outlined.AutoAwesome
        "address-card" -> Icons.Outlined.Badge
        "auto-awesome" -> Icons.Outlined.AutoAwesome
        "user-edit" -> Icons.Outlined.Edit
        "newspaper" -> Icons.Outlined.Newspaper
        "file-import" -> Icons.Outlined.Upload
        "money-check-alt" -> Icons.Outlined.Money
        "file-invoice-dollar" -> Icons.Outlined.Receipt
        "clock-rotate-left" -> Icons.Outlined.Schedule
        "arrow-circle-down" -> Icons.Outlined.ArrowDownward
        "lightbulb" -> Icons.Outlined.Lightbulb
        "storefront" -> Icons.Outlined.Storefront
        "medical" -> Icons.Outlined.MedicalServices
        "security" -> Icons.Outlined.Security
        "compass" -> Icons.Outlined.Explore
        "receipt" -> Icons.Outlined.Receipt
        "refresh" -> Icons.Outlined.Refresh
        "people-roof" -> Icons.Outlined.Groups
        "warning" -> Icons.Outlined.Warning
        "thumbtack" -> Icons.Outlined.PushPin
        "view-in-ar" -> Icons.Outlined.ViewInAr
        "list-alt" -> Icons.Outlined.ListAlt
        "layer-group" -> Icons.Outlined.Layers
        "download" -> Icons.Outlined.Download
        "exchange-alt" -> Icons.Outlined.SwapHoriz
        "account-balance" -> Icons.Outlined.AccountBalance
        "code-branch" -> Icons.Outlined.Difference
        "push-pin" -> Icons.Outlined.PushPin
        "paper-plane" -> Icons.Outlined.Send
        "person-search" -> Icons.Outlined.PersonSearch
        "paint-brush" -> Icons.Outlined.Brush
        "money-bill-wave" -> Icons.Outlined.Money
        "calendar-half" -> Icons.Outlined.CalendarMonth
        "calendar-week" -> Icons.Outlined.CalendarMonth
        "science" -> Icons.Outlined.Science
        "book-open" -> Icons.Outlined.LibraryBooks
        "sitemap" -> Icons.Outlined.Difference
        else -> Icons.Outlined.Apps
    }

/**
 * Couleur d'un menu : jeton EduColors dédié par section de 1er niveau. Une section inconnue
 * retombe sur la couleur primaire.
 */
fun menuColor(sectionKey: String): Color = when (sectionKey.substringBefore('.')) {
    "eleves" -> EduColors.tileTimetable
    "pedagogie", "bulletins", "evaluations" -> EduColors.tileHomework
    "comptabilite" -> EduColors.tileFees
    "personnel" -> EduColors.tileAttendance
    "bibliotheque" -> EduColors.tileLibrary
    "configuration", "cartes" -> EduColors.tileProfile
    "discipline" -> EduColors.tileDiscipline
    "messagerie" -> EduColors.tileNotice
    "portail", "horaires" -> EduColors.tileTimetable
    "secretariat" -> EduColors.indigo
    "systeme" -> EduColors.tileNotice
    "dashboard" -> EduColors.primary
    "complexe" -> EduColors.navy
    "siteweb" -> EduColors.tileNotice
    else -> EduColors.primary
}

/** Clé → écran natif (entrées API explicites). */
fun nativeScreenFor(key: String): String? = NATIVE_SCREENS[key]

/** Clé et/ou URL d'une entrée API → écran natif (finance, discipline, bibliothèque, portails, pages natives). */
fun nativeScreenFor(entry: MenuNode): String? {
    // The exact key is tried before anything else, so a known key wins whatever its URL says: an
    // entry with key "portail.carte" gives "Ma carte d'élève" even if its url names a finance
    // page. This match is case-sensitive and untrimmed, unlike the path match below, so
    // "Eleves.presence" falls through to the URL checks. Where menuColor looks only at the first
    // segment of a key, this lookup needs the whole key to match.
    NATIVE_SCREENS[entry.key]?.let { return it }
    // An entry with an unknown key and no url has no native screen. None of the path tables are
    // consulted, and the result is null.
    val u = entry.url ?: return null
    // Reduces the url to a bare lowercase path so it can index the path tables. The query is cut
    // at the first '?', then any fragment at the first '#', whitespace is trimmed, and every
    // leading slash is dropped. Tracing " /Eleves/InterfacePresence.php?id=3#top": the '?' cut
    // gives " /Eleves/InterfacePresence.php", the '#' cut changes nothing, trim gives
    // "/Eleves/InterfacePresence.php", trimStart gives "Eleves/InterfacePresence.php", and
    // lowercase gives "eleves/interfacepresence.php". NATIVE_PAGES maps that key to "Présences". A
    // scheme or host is not removed, so it stays in base.
    val base = u.substringBefore('?').substringBefore('#').trim().trimStart('/').lowercase()
    // financeLabelFor receives the url as stored, with its query and fragment still present, not
    // base. Any non-null label it returns ends the search. Because it runs first among the URL
    // checks, a finance match takes precedence over a discipline, library, portal or native page
    // that uses the same path.
    financeLabelFor(entry.url ?: "")?.let { return it }
    // A FINANCE_PAGES label is used only if it does not begin with "fin:". Such a value is skipped
    // and the search goes on to the discipline, library, portal and native tables, just as when
    // base is absent from FINANCE_PAGES. So "comptabilite/interfaceenregistrerpaiement.php" can
    // only yield NATIVE_PAGES's "Comptabilité" if neither financeLabelFor nor FINANCE_PAGES has
    // already returned a usable label for it.
    FINANCE_PAGES[base]?.let { if (!it.startsWith("fin:")) return it }
    // disciplineLabelFor, like financeLabelFor, gets the full url rather than base. It is reached
    // only when no finance label matched, and a non-null result returns before the library, portal
    // and native page tables.
    disciplineLabelFor(entry.url ?: "")?.let { return it }
    // The remaining tables are plain lookups on base, tried in a fixed order: library, then
    // portal, then native pages. When a path appears in more than one of them, the earlier table's
    // label is the one returned. For instance, "bibliotheque/prets.php", listed in NATIVE_PAGES as
    // "Bibliothèque", would take LIBRARY_PAGES's label instead if that map held the same path.
    // Reordering these lines changes which label wins.
    LIBRARY_PAGES[base]?.let { return it }
    // A portal page is looked up only after the library table misses, and before NATIVE_PAGES.
    PORTAL_PAGES[base]?.let { return it }
    // Last resort: NATIVE_PAGES either names the screen for base or gives null. Null is the
    // function's answer when neither the key nor any URL check matched.
    return NATIVE_PAGES[base]
}

/**
 * Résout une URL de menu : si elle est déjà absolue, ou si [baseUrl] est vide, elle est
 * renvoyée telle quelle ; sinon elle est collée à [baseUrl].
 */
fun absoluteMenuUrl(baseUrl: String, path: String): String =
    if (path.startsWith("http://") || path.startsWith("https://") || baseUrl.isBlank()) {
        // The absolute test compares exact lowercase prefixes, so "HTTPS:" in capitals or a path
        // starting with "//" is treated as relative and goes to the join branch. With a blank
        // baseUrl the path is returned unchanged, leading slash included: "/eleves/a.php" stays
        // "/eleves/a.php". isBlank also treats a base made only of spaces as blank, so that base
        // is ignored too.
        path
    } else {
        // trimEnd removes every trailing slash, not just one, so a base ending in "app//" becomes
        // "app" before the join.
        val b = baseUrl.trimEnd('/')
        // trimStart likewise removes every leading slash, so with the previous line exactly one
        // '/' separates the two parts: base "srv/app/" and path "/eleves/a.php" give
        // "srv/app/eleves/a.php". An empty path yields the base followed by a single '/'. The
        // path's query and fragment are kept as they are.
        val p = path.trimStart('/')
        "$b/$p"
    }
