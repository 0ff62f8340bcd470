/*
 * Shows a school's details in a card: the name, the public address, an optional button for the
 * school's website and, for some roles, a license row. A button below the card calls
 * onChangeSchool. The only shared state it writes is siteChooser, which the website button sets to
 * true. Content extends ColumnScope, so it must be called inside a Column.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Domain
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.dortarel.edumanage.data.auth.SchoolRoles
import com.dortarel.edumanage.data.config.SchoolConfig
import com.dortarel.edumanage.data.license.frLongDate
import com.dortarel.edumanage.ui.native_.NativeButton
import com.dortarel.edumanage.ui.native_.NativeCard
import com.dortarel.edumanage.ui.native_.NativePalette

private class ProfileScreenNativePage(
    private val school: SchoolConfig?,
    private val role: String,
    private val siteUrl: String?,
    private val siteChooser: MutableState<Boolean>,
    private val onChangeSchool: () -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        NativeCard {
            ProfileDetailRow(Icons.Outlined.Domain, "Nom", school?.ecoleNom ?: "—", NativePalette.blue)
            ProfileDetailRow(Icons.Outlined.Language, "Adresse", school?.urlPublic ?: "—", NativePalette.cyan)
            // The website button appears only when siteUrl is non-null. The address row always
            // shows school?.urlPublic, or "—" when that is null.
            if (siteUrl != null) {
                NativeButton(
                    "Visiter le site web de l'école",
                    onClick = remember { { siteChooser.value = true } },
                    icon = Icons.Outlined.Language,
                )
            }
            // La licence n'est détaillée que pour les rôles qui y ont accès.
            if (SchoolRoles.seesLicense(role)) {
                // orEmpty turns a null school or status into "", which matches neither "paused"
                // nor "revoked". Lowercasing makes "PAUSED" match too.
                val licStatus = school?.licenseStatus.orEmpty().lowercase()
                // Branch order matters. A null school or licenseOk wins over any status, so
                // licenseOk with status "revoked" still shows "Active". A non-OK license with an
                // unknown or empty status falls to "À renouveler".
                val (label, color) = when {
                    school == null || school.licenseOk -> "Active" to NativePalette.green
                    licStatus == "paused" -> "En pause" to Color(0xFF334E68)
                    licStatus == "revoked" -> "Désactivée" to Color(0xFF9F1239)
                    else -> "À renouveler" to NativePalette.orange
                }
                // With status "paused" and an expiry set, the row reads "En pause · période payée
                // jusqu'au " followed by frLongDate(exp). A null or blank expiry leaves only the
                // label.
                val detail = buildString {
                    append(label)
                    val exp = school?.licenseExpiresAt
                    if (!exp.isNullOrBlank()) {
                        append(if (licStatus == "paused") " · période payée jusqu'au " else " · jusqu'au ")
                        append(frLongDate(exp))
                    }
                }
                ProfileDetailRow(Icons.Outlined.VerifiedUser, "Licence", detail, color)
            }
        }
        NativeButton("Changer d'établissement", onClick = onChangeSchool)
    }
}
