/*
 * Waits four seconds, then clears the Google loading flag unless a redirect is still pending.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// File: com/dortarel/edumanage/ui/screens/clearGoogleLoadingAfterDelay.kt
// Débloque le bouton Google si aucune redirection n'est en attente après 4s.
internal suspend fun clearGoogleLoadingAfterDelay(googleLoading: MutableState<Boolean>) {
    // The pending check runs only after the full 4000 ms, so a redirect that shows up sooner keeps
    // the flag set.
    delay(4000); if (GoogleAuthLink.pending.value == null) googleLoading.value = false
}
