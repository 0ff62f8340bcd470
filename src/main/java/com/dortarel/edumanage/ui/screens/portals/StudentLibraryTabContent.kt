/*
 * Renders the student library tab by choosing between the reader's situation and the catalogue,
 * and links their callbacks to shared Compose state. Actions never load data themselves: they
 * request a reload by incrementing reloadState, report messages through toastState as a text
 * paired with an error flag, and switch views through tabState. Cancellation runs in the supplied
 * coroutine scope.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.PortalLibrary
import com.dortarel.edumanage.data.network.portalLibraryCancel
import com.dortarel.edumanage.data.network.userFacingMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class StudentLibraryTabContent(
    private val scope: CoroutineScope,
    private val api: EduApiClient,
    private val child: String,
    private val staff: Boolean,
    private val libraryState: MutableState<Result<PortalLibrary>?>,
    private val reloadState: MutableIntState,
    private val toastState: MutableState<Pair<String, Boolean>?>,
    private val tabState: MutableIntState,
) {

    // Tab 0 shows the reader's current situation, any other tab the catalogue.
    @Composable
    operator fun AnimatedContentScope.invoke(i: Int) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Any index other than 0 falls through to the catalogue, so for example i = 2 also
            // shows it.
            if (i == 0) {
                LibrarySituation(
                    libraryState = libraryState.value,
                    onRefresh = { reloadState.intValue++ },
                    onCancel = { r ->
                        scope.launch {
                            // Runs the cancel request in the scope. On success, a blank server
                            // message is replaced by the default text with the flag false. On
                            // failure, the user-facing error is shown with the flag true.
                            api.portalLibraryCancel(r.resaId, child, staff)
                                .onSuccess { res ->
                                    toastState.value =
                                        (res.message.ifBlank { "Réservation annulée." }) to false
                                    // Reloads only after a successful cancel, so the situation
                                    // view refetches after the reservation is removed. A failure
                                    // leaves the data as it was.
                                    reloadState.intValue++
                                }
                                .onFailure { toastState.value = it.userFacingMessage() to true }
                        }
                    },
                    onOpenCatalogue = { tabState.intValue = 1 },
                )
            } else {
                // Catalogue toasts trigger a reload only when err is false. An error message is
                // shown without refetching the library state.
                LibraryCatalogue(
                    api,
                    child,
                    staff,
                    onToast = { msg, err ->
                        toastState.value = msg to err
                        if (!err) reloadState.intValue++
                    },
                )
            }
        }
    }
}
