/*
 * Shows the identifier rows of a student profile inside the caller's column.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.dortarel.edumanage.data.network.PortalStudentProfile

/** Lignes d'identité de la fiche élève (identifiants). */
@Composable
internal fun ColumnScope.PortalIdentityRows(profile: PortalStudentProfile, extra: Map<String, String>) {
    // The identification number appears only when the profile marks it supported, while the
    // permanent number always shows.
    if (profile.numeroIdSupported) PortalInfoRow("N° d'identification", profile.numeroId)
    PortalInfoRow("N° permanent", profile.numeroPermanent)
    // An extra row appears whenever its key exists, even when the value is empty.
    if (extra.containsKey("nationalite")) PortalInfoRow("Nationalité", extra["nationalite"].orEmpty())
    if (extra.containsKey("num_acte_naissance")) PortalInfoRow("Acte de naissance", extra["num_acte_naissance"].orEmpty())
}
