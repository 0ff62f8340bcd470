/*
 * Renders the small student-portal building blocks: a segmented picker that switches between a
 * parent's children by matricule, and a label/value row for profile details. The picker reports
 * the chosen child's matricule through onSelect, and the caller passes it back as selected.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.network.PortalChild
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.native_.NativeSegments

/**
 * Accepts only yyyy-mm-dd with years 1900–2099, months 01–12 and days 01–31; for example,
 * "2011-09-30" matches.
 */
private val PROFILE_DATE = Regex("^(19|20)[0-9]{2}-(0[1-9]|1[0-2])-(0[1-9]|[12][0-9]|3[01])$")

@Composable
fun PortalChildPicker(children: List<PortalChild>, selected: String, onSelect: (String) -> Unit) {
    // With zero or one child there is nothing to choose, so nothing is drawn.
    if (children.size <= 1) return
    // The label is the first word of the name, so "Awa Diallo" becomes "Awa"; a name starting with
    // a space yields a blank word and falls back to the matricule.
    val labels = children.map { it.nomComplet.substringBefore(' ').ifBlank { it.matricule } }
    // An unmatched selected gives -1, which is raised to 0 so the first segment shows as active.
    NativeSegments(labels, children.indexOfFirst { it.matricule == selected }.coerceAtLeast(0)) { onSelect(children[it].matricule) }
}

@Composable
fun PortalInfoRow(label: String, value: String) {
    // The label and value split the width 42/58 through their weights.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text(
            label,
            modifier = Modifier.weight(0.42f),
            color = NativePalette.muted,
            fontSize = 13.sp,
        )
        // A blank value shows a dash, so the row never looks empty.
        Text(
            value.ifBlank { "—" },
            modifier = Modifier.weight(0.58f),
            color = NativePalette.text,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
