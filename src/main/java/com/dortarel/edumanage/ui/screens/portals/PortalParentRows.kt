/*
 * Shows the parent and tutor rows of a student profile, mixing fixed profile fields with optional
 * entries from the extra map.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.dortarel.edumanage.data.network.PortalStudentProfile

/** Lignes parents/tuteur de la fiche élève. */
@Composable
internal fun ColumnScope.PortalParentRows(profile: PortalStudentProfile, extra: Map<String, String>) {
    PortalInfoRow("Nom du père", profile.nomPere)
    // Optional rows need their key in extra, while the father and mother names always show.
    if (extra.containsKey("profession_pere")) PortalInfoRow("Profession du père", extra["profession_pere"].orEmpty())
    if (extra.containsKey("telephone_pere")) PortalInfoRow("Téléphone du père", extra["telephone_pere"].orEmpty())
    PortalInfoRow("Nom de la mère", profile.nomMere)
    if (extra.containsKey("profession_mere")) PortalInfoRow("Profession de la mère", extra["profession_mere"].orEmpty())
    if (extra.containsKey("telephone_mere")) PortalInfoRow("Téléphone de la mère", extra["telephone_mere"].orEmpty())
    // The tutor block needs a non-blank tutor name, and a missing key counts as blank.
    if ((extra["nom_tuteur"] ?: "").isNotBlank()) {
        // Blank parts are dropped before joining: name A with link B gives "A · B", and a blank
        // link gives just "A".
        val tuteur = listOf(extra["nom_tuteur"].orEmpty(), extra["lien_tuteur"].orEmpty())
            .filter { it.isNotBlank() }.joinToString(" · ")
        PortalInfoRow("Tuteur", tuteur)
        // Shown inside the block even when this entry is missing or empty.
        PortalInfoRow("Téléphone du tuteur", extra["telephone_tuteur"].orEmpty())
    }
}
