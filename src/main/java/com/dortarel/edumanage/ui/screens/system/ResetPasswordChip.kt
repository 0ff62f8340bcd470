/*
 * Renders a chip whose click launches a coroutine in the caller's scope: it builds a random
 * password, asks the API to reset this user's password to it, then reports the outcome through the
 * shared feedback state.
 */
package com.dortarel.edumanage.ui.screens.system

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.SystemUserDto
import com.dortarel.edumanage.ui.components.EduChip
import com.dortarel.edumanage.ui.theme.EduColors

import java.security.SecureRandom
import kotlin.random.asKotlinRandom

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.ResetPasswordChip(
    scope: CoroutineScope,
    api: EduApiClient,
    u: SystemUserDto,
    feedback: MutableState<String?>,
) {
    EduChip(
        "Reset pass",
        false,
        color = EduColors.primary,
        onClick = {
            scope.launch {
                // Four digits come from 1000..9999 inclusive, drawn through SecureRandom wrapped
                // as a Kotlin Random, so a draw of 4821 gives Edu@4821.
                val password = "Edu@${(1000..9999).random(SecureRandom().asKotlinRandom())}"
                val result = api.systemResetUserPassword(u.id, password)
                // On success, feedback carries the username and the new plain-text password for
                // display; any failure sets one generic message with no detail.
                feedback.value =
                    if (result.isSuccess) {
                        "Mot de passe réinitialisé (${u.username}) : $password"
                    } else {
                        "Échec du reset password."
                    }
            }
        },
    )
}
