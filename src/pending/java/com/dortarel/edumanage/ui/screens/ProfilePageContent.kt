/*
 * Renders the device details a user would pass on to their school or support: a notice, then one
 * card with three rows for platform, device fingerprint and approval status. The approval row is
 * driven by the status string in the preferences, and both its label and its color come from the
 * same three-way comparison.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.Fingerprint
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.runtime.Composable
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.platform.deviceFingerprint
import com.dortarel.edumanage.platform.platformName
import com.dortarel.edumanage.ui.native_.NativeCard
import com.dortarel.edumanage.ui.native_.NativeNotice
import com.dortarel.edumanage.ui.native_.NativePalette

internal class ProfilePageContent(private val prefs: AppPreferences) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        NativeNotice("Pour toute demande, communiquez les informations ci-dessous à votre établissement ou au support technique.")
        NativeCard {
            ProfileDetailRow(Icons.Outlined.PhoneAndroid, "Plateforme", platformName(), NativePalette.purple)
            val fingerprint = Icons.Outlined.Fingerprint
            // Keeps at most the first 18 characters, so a shorter fingerprint is shown whole; a
            // blank result falls back to a dash.
            val shortFingerprint = deviceFingerprint().take(18)
            ProfileDetailRow(
                fingerprint,
                "Empreinte de l'appareil",
                shortFingerprint.ifBlank { "—" },
                NativePalette.cyan
            )
            val badge = Icons.Outlined.Badge
            val deviceStatus = prefs.deviceStatus
            // Only "pending" and "rejected" are matched; any other value, including an unexpected
            // string, is shown as approved.
            val approvalLabel = if (deviceStatus == "pending") "En attente de validation" else if (deviceStatus == "rejected") "Refusé par l'établissement" else "Approuvé"
            val deviceStatus2 = prefs.deviceStatus
            ProfileDetailRow(
                badge,
                "Approbation",
                approvalLabel,
                if (deviceStatus2 == "pending") NativePalette.orange else if (deviceStatus2 == "rejected") NativePalette.pink else NativePalette.green
            )
        }
    }
}
