package com.dortarel.edumanage.ui.screens.cards

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.dortarel.edumanage.ui.native_.NativePalette

/**
 * Single shared icon contents with the same icons, descriptions and muted tint as the refresh and
 * web-version header buttons.
 */
internal object ComposableSingletonsStudentCardScreenKt {
    /** @suppress Lambda générée par le compilateur Compose. */
    val `lambda181695454`: @Composable () -> kotlin.Unit = {
Icon(Icons.Rounded.Refresh, "Actualiser",
                    tint = NativePalette.muted)
    }

    /** @suppress Lambda générée par le compilateur Compose. */
    val `lambda1095346333`: @Composable () -> kotlin.Unit = {
Icon(Icons.Rounded.Language, "Version web (impression)",
                    tint = NativePalette.muted)
    }
}
