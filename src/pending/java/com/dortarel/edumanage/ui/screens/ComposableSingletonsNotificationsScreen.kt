/*
 * Keeps three fixed composables: refresh and mark-all-read icons, both tinted NativePalette.blue,
 * and a quiet-hours notice. The icons carry French content descriptions, which screen readers
 * announce.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DoneAll
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.dortarel.edumanage.ui.native_.NativeNotice
import com.dortarel.edumanage.ui.native_.NativePalette

object `ComposableSingletons$NotificationsScreenKt` {

    internal val `lambda$1367865057`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Refresh,
            contentDescription = "Actualiser",
            tint = NativePalette.blue
        )
    }

    internal val `lambda$1776881382`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.DoneAll,
            contentDescription = "Tout marquer comme lu",
            tint = NativePalette.blue
        )
    }

    /**
     * The AnimatedVisibilityScope receiver lets this notice be invoked only as AnimatedVisibility
     * content. The hours in the text are wording alone, and nothing here checks them.
     */
    internal val `lambda$350030371`: @Composable AnimatedVisibilityScope.() -> Unit = {
        NativeNotice(
            text = "Heures calmes : de 21 h à 6 h, les notifications arrivent sans son ni vibration. Les alertes de sécurité du compte restent sonores."
        )
    }
}
