/*
 * Renders a profile section inside a column. It shows a card with the school's name and public
 * address, and adds a licence row only when SchoolRoles.seesLicense accepts the current role. A
 * button below the card calls the onChangeSchool callback.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Domain
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.dortarel.edumanage.data.auth.SchoolRoles
import com.dortarel.edumanage.data.config.SchoolConfig
import com.dortarel.edumanage.ui.native_.NativeButton
import com.dortarel.edumanage.ui.native_.NativeCard
import com.dortarel.edumanage.ui.native_.NativePalette

/**
 * school may be null, and then each row shows a dash. role is read through its state value during
 * composition, so changing it recomposes the content and can add or remove the licence row.
 */
class ProfileScreenPage(
    private val onChangeSchool: () -> Unit,
    private val school: SchoolConfig?,
    private val role: MutableState<String>
) {
    @Composable
    fun ColumnScope.Content() {
        NativeCard {
            ProfileDetailRow(
                icon = Icons.Outlined.Domain,
                label = "Nom",
                value = school?.ecoleNom ?: "—",
                tint = NativePalette.blue
            )
            ProfileDetailRow(
                icon = Icons.Outlined.Language,
                label = "Adresse",
                value = school?.urlPublic ?: "—",
                tint = NativePalette.cyan
            )
            // When this check fails, the licence row is left out entirely rather than shown empty.
            if (SchoolRoles.seesLicense(role.value)) {
                ProfileDetailRow(
                    icon = Icons.Outlined.VerifiedUser,
                    label = "Licence",
                    value = buildString {
                        // Only an explicit false counts as needing renewal: a null school or null
                        // licenseOk reads as Active with the green tint, and the tint below uses
                        // the same test so text and colour stay in step.
                        append(if (school?.licenseOk == false) "À renouveler" else "Active")
                        // A null or blank expiry appends nothing; for example, licenseOk true with
                        // expiry X gives "Active · jusqu'au X".
                        school?.licenseExpiresAt
                            ?.takeIf { it.isNotBlank() }
                            ?.let { append(" · jusqu'au $it") }
                    },
                    tint = if (school?.licenseOk == false) NativePalette.pink else NativePalette.green
                )
            }
        }

        NativeButton("Changer d'établissement", onClick = onChangeSchool)
    }
}
