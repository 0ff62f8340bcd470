/*
 * Lays out one school's card body as a horizontal row: a fixed-size logo, a text column that fills
 * the remaining width, and a trailing icon chosen by the active flag. The location and year lines
 * appear only when they are non-blank, and an extra label appears for disabled schools.
 */
package com.dortarel.edumanage.ui.native_

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Body of one school card: logo, name and details, then a check mark or a chevron.
@Composable
internal fun NativeSchoolCardContent(
    school: NativeSchool,
    active: Boolean,
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        NativeSchoolLogo(school.logo, 60.dp)
        // weight(1f) gives the text column whatever width the 60.dp logo and the trailing icon
        // leave, so a long name ellipsizes after two lines instead of pushing the icon out of the
        // row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(school.name, maxLines = 2, overflow = TextOverflow.Ellipsis,
                fontWeight = FontWeight.Bold, fontSize = 14.sp, color = NativePalette.text)
            // Blank values, meaning empty or whitespace-only strings, are skipped entirely, so a
            // missing location or year leaves no empty line and no extra 3.dp gap.
            if (school.location.isNotBlank()) {
                Text(school.location, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    fontSize = 12.sp, color = NativePalette.muted)
            }
            if (school.year.isNotBlank()) {
                Text(school.year, fontSize = 12.sp, color = NativePalette.muted)
            }
            // This label is the only visual difference for a school whose enabled flag is false.
            if (!school.enabled) {
                Text("Bientôt disponible", fontSize = 11.sp, color = NativePalette.ink(NativePalette.orange),
                    fontWeight = FontWeight.SemiBold)
            }
        }
        // The check mark carries a content description for screen readers; the chevron is
        // decorative, so its description is null.
        if (active) {
            Icon(Icons.Rounded.CheckCircle, contentDescription = "Sélectionné",
                modifier = Modifier.size(24.dp), tint = NativePalette.blue)
        } else {
            Icon(Icons.Rounded.ChevronRight, contentDescription = null,
                tint = NativePalette.muted)
        }
    }
}
