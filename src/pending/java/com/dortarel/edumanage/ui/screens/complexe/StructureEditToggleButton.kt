/*
 * Renders a secondary button with a power icon that switches a school between active and inactive,
 * labelled by the current active state. A click passes the structure detail, coroutine scope, API
 * client, save callback and the caller's state holders unchanged to toggleActive.
 */
package com.dortarel.edumanage.ui.screens.complexe

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PowerSettingsNew
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.dortarel.edumanage.data.network.ComplexeStructureDetailDto
import com.dortarel.edumanage.data.network.ComplexeStructureDetailResponse
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.ui.components.EduSecondaryButton

import kotlinx.coroutines.CoroutineScope

/**
 * The caller owns active, saving and message, and reading active.value here makes the label
 * recompose whenever that holder is written.
 */
@Composable
internal fun StructureEditToggleButton(
    original: ComplexeStructureDetailDto,
    scope: CoroutineScope,
    api: EduApiClient,
    onSaved: (ComplexeStructureDetailResponse) -> Unit,
    active: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    message: MutableState<String>,
) {
    // While active.value is true the label offers deactivation ("Désactiver l'école"), and while
    // it is false it offers reactivation.
    EduSecondaryButton(
        text = if (active.value) "Désactiver l'école" else "Réactiver l'école",
        onClick = {
            toggleActive(
                original = original,
                scope = scope,
                saving = saving,
                message = message,
                api = api,
                onSaved = onSaved,
                active = active,
            )
        },
        leadingIcon = Icons.Outlined.PowerSettingsNew,
    )
}
