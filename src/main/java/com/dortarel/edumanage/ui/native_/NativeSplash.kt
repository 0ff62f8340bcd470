package com.dortarel.edumanage.ui.native_

import androidx.compose.runtime.Composable
import com.dortarel.edumanage.data.network.AppBranding

/** Start-up splash in the school's name and logo; null values fall back to SchoolSplash's defaults. */
@Composable
fun NativeSplash(version: String, logoUrl: String?, ecoleNom: String?) =
    SchoolSplash(AppBranding(name = ecoleNom.orEmpty(), logoUrl = logoUrl.orEmpty()), version)
