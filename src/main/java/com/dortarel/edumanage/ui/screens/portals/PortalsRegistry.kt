/*
 * Maps server menu hrefs to the titles of the mobile modules that cover them, and routes a module
 * title to its embedded Compose screen. PortalsRegistryScreen draws the screen for an exactly
 * matching title and returns true, or draws nothing and returns false so the caller can fall back.
 * Both message titles reuse PortalChatScreen with different client calls (PortalChatScreen takes
 * no archive load or message actions).
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.runtime.Composable
import com.dortarel.edumanage.data.network.EduApiClient
import org.koin.compose.koinInject

/**
 * Routeur central : dessine le module **embarqué** correspondant à [label] s'il y en a un, et
 * retourne `true`. Sinon, retourne `false`.
 */
@Composable
fun PortalsRegistryScreen(label: String, onBack: () -> Unit, onOpenModule: (String) -> Unit): Boolean {
    // The client is resolved through Koin before the branch. Only the two chat branches use it,
    // wrapping its methods in lambdas so PortalChatScreen never touches the client itself.
    val client: EduApiClient = koinInject()
    // Titles must match exactly, accents and case included. Several titles in PORTAL_PAGES, such
    // as "Mon horaire", have no branch and fall to else. The two chat branches differ only in the
    // portal versus staff calls.
    when (label) {
        "Vérification des résultats" -> PortalVerificationScreen(onBack = onBack)
        "Ma discipline" -> StudentDisciplineScreen(onBack = onBack)
        "Profil élève" -> PortalProfileScreen(onBack = onBack, onOpenModule = onOpenModule)
        "Messagerie portail" -> PortalChatScreen(
            load = { page -> client.portalMessages(page) },
            send = { body -> client.portalSendMessage(body) },
            onBack = onBack,
        )
        "Mes cours / Salles" -> StaffCoursesScreen(onBack = onBack, onOpenModule = onOpenModule)
        "Ma présence" -> StaffPresenceScreen(onBack = onBack)
        "Ma Comptabilité" -> StaffSalariesScreen(onBack = onBack)
        "Messagerie personnel" -> PortalChatScreen(
            load = { page -> client.staffMessages(page) },
            send = { body -> client.staffSendMessage(body) },
            onBack = onBack,
        )
        "Ma bibliothèque" -> StudentLibraryScreen(onBack = onBack)
        "Mes attributions" -> TeacherAttributionsScreen(onBack = onBack)
        "Cahier de cotes" -> GradebookScreen(onBack = onBack)
        else -> return false
    }
    // This line is reached only after a branch has drawn a screen. The else branch has already
    // returned false.
    return true
}
