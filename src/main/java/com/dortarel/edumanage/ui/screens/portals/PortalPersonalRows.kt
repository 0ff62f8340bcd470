/*
 * Shows the student's personal details as one PortalInfoRow each, in a fixed order. No field has a
 * condition, so empty values still produce rows.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.dortarel.edumanage.data.network.PortalStudentProfile

/** Lignes personnelles de la fiche élève. */
@Composable
internal fun ColumnScope.PortalPersonalRows(profile: PortalStudentProfile) {
    PortalInfoRow("Sexe", profile.sexe)
    PortalInfoRow("Date de naissance", profile.dateNaissance)
    PortalInfoRow("Lieu de naissance", profile.lieuNaissance)
    PortalInfoRow("Téléphone", profile.telephone)
    PortalInfoRow("Adresse", profile.adresse)
}
