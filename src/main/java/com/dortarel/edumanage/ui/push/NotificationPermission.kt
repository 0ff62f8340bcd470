/*
 * Asks at runtime for the permission to post notifications: it checks the Android version,
 * registers a permission launcher, and then runs a one-time effect that launches the request only
 * when the permission is missing.
 */
package com.dortarel.edumanage.ui.push

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

/** On Android 13 and later, asks once per composition for the notification permission if it is not granted. */
@Composable
fun EnsureNotificationPermission() {
    // Below Android 13 there is no runtime permission to request, so nothing is composed.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
    val context = LocalContext.current
    // The callback is empty, so the user's answer is not read here.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // Keyed on Unit, the effect runs once each time this enters the composition, so recomposing
    // does not ask again.
    LaunchedEffect(Unit) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
