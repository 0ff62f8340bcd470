/*
 * The support page opened from the wizard, the login screen and the profile: the contact details
 * of Support, each opening the matching app (mail, phone, WhatsApp).
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.Chat
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.ui.native_.NativeCard
import com.dortarel.edumanage.ui.native_.NativePage
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.nav.PlatformBackHandler

/** Assistance : coordonnées de l'éditeur. */
@Composable
fun SupportScreen(onBack: () -> Unit) {
    // Always enabled, so system back calls onBack. From the wizard, this clears its showSupport
    // flag and the wizard body composes again.
    PlatformBackHandler(true, onBack)
    val uriHandler = LocalUriHandler.current
    // NativePage gets the same onBack, so its back arrow and system back behave alike.
    NativePage("Assistance", onBack) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(
                "Une question, un souci de connexion ? L'équipe ${Support.COMPANY} vous répond.",
                color = NativePalette.muted, fontSize = 14.sp,
            )
            // Each contact is a Triple of icon, shown label and URI. The call entry dials the
            // WHATSAPP number with a leading plus, while its label shows PHONE_DISPLAY. Call and
            // WhatsApp therefore reach the same number.
            listOf(
                Triple(Icons.Rounded.Email, Support.EMAIL, "mailto:${Support.EMAIL}"),
                Triple(Icons.Rounded.Call, Support.PHONE_DISPLAY, "tel:+${Support.WHATSAPP}"),
                Triple(Icons.Rounded.Chat, "WhatsApp", "https://wa.me/${Support.WHATSAPP}"),
            ).forEach { (icon, label, uri) ->
                NativeCard {
                    // The whole row is the tap target. runCatching swallows any exception from
                    // openUri, for example when no app handles the scheme, so such a tap does
                    // nothing.
                    Row(
                        Modifier.fillMaxWidth().clickable { runCatching { uriHandler.openUri(uri) } }.padding(4.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // There is no content description because the label text beside the icon
                        // already names the action.
                        Icon(icon, null, tint = NativePalette.blue)
                        Text(label, color = NativePalette.text, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
    }
}
