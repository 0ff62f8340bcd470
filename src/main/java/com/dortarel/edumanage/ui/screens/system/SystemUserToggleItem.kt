/*
 * Shows a chip that switches one system user between active and inactive through the API. The
 * request runs in the caller's coroutine scope, the outcome message is written to the shared
 * feedback state, and refreshTick is bumped only on success.
 */
package com.dortarel.edumanage.ui.screens.system

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.SystemUserDto
import com.dortarel.edumanage.ui.components.EduChip
import com.dortarel.edumanage.ui.theme.EduColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.SystemUserToggleItem(
    user: SystemUserDto,
    scope: CoroutineScope,
    api: EduApiClient,
    feedback: MutableState<String?>,
    refreshTick: MutableState<Int>,
) {
    // The label and accent both follow the current flag. An active user gets "Désactiver" in
    // amber, and an inactive one gets "Activer" in green.
    EduChip(
        text = if (user.active) "Désactiver" else "Activer",
        selected = false,
        onClick = {
            scope.launch {
                // Sends the negation of the active flag this item was composed with. For example,
                // active = true sends false.
                val result = api.systemSetUserActive(user.id, !user.active)
                feedback.value =
                    if (result.isSuccess) "Statut utilisateur mis à jour." else "Échec de mise à jour du statut."
                if (result.isSuccess) {
                    // A failed call leaves refreshTick unchanged, so only a successful change is
                    // signalled to the caller.
                    refreshTick.value += 1
                }
            }
        },
        accent = if (user.active) EduColors.amber else EduColors.green,
    )
}
