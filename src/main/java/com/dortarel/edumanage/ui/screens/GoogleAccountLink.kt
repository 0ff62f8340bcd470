/*
 * Asks the server for a link URL and opens it, then reports the outcome through the shared status
 * state.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import com.dortarel.edumanage.data.network.EduApiClient

/**
 * Liaison d'un compte Google à partir de l'application. On demande une URL de
 * liaison au site (`auth/google_login.php?action=link`) puis on l'ouvre dans le
 * navigateur ; le statut indique ensuite la marche à suivre ou l'échec.
 */
internal suspend fun linkGoogleAccount(
    api: EduApiClient,
    uriHandler: UriHandler,
    status: MutableState<String?>,
) {
    // A failed ticket request, a null URL or a blank URL all lead to the error message below.
    val url = api.webTicket("auth/google_login.php?action=link").getOrNull()?.url
        ?.takeIf { it.isNotBlank() }
    if (url != null) {
        // If opening the browser throws, an error message is set instead of the instruction
        // message.
        status.value = if (runCatching { uriHandler.openUri(url) }.isSuccess) {
            "Terminez la liaison dans le navigateur, puis revenez ici. Vous pourrez ensuite vous connecter avec Google."
        } else {
            "Impossible d'ouvrir la liaison Google."
        }
    } else {
        status.value = "Impossible d'ouvrir la liaison Google. Vérifiez votre connexion."
    }
}
