/*
 * Shows the native splash screen with the app version and, when stored configuration exists, its
 * logo and school name.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dortarel.edumanage.data.config.ConfigStore
import com.dortarel.edumanage.platform.appVersionName
import com.dortarel.edumanage.ui.native_.NativeSplash
import org.koin.compose.getKoin

@Composable
fun SplashScreen() {
    val koin = getKoin()
    // The configuration is loaded once and kept across recompositions; a null result leaves the
    // logo and name null.
    val cfg = remember { koin.get<ConfigStore>().load() }
    NativeSplash(
        version = appVersionName(),
        logoUrl = cfg?.logoUrl,
        ecoleNom = cfg?.ecoleNom,
    )
}
