/*
 * Labels and colours of the discipline statuses (justifications, conduct codes, attendance) shared
 * by the discipline pieces.
 */
package com.dortarel.edumanage.ui.screens.discipline

import androidx.compose.ui.graphics.Color
import com.dortarel.edumanage.ui.theme.EduColors

internal fun justifLabel(statut: String): String = when (statut) {
    "approuvee", "acceptee", "validee" -> "Acceptée"
    "rejetee", "refusee" -> "Refusée"
    else -> "En attente"
}

internal fun justifColor(statut: String): Color = when (justifLabel(statut)) {
    "Acceptée" -> EduColors.green
    "Refusée" -> EduColors.red
    else -> EduColors.amber
}

/** Codes de conduite : E (élite) et TB en vert, B en bleu, AB et M en ambre, le reste en rouge. */
internal fun conduiteColor(code: String): Color = when (code.uppercase()) {
    "E", "TB" -> EduColors.green
    "B" -> EduColors.primary
    "AB", "M" -> EduColors.amber
    "" -> EduColors.textMuted
    else -> EduColors.red
}

internal fun presenceLabel(statut: String): String = when (statut) {
    "present" -> "Présent"
    "absent", "absent_nj" -> "Absent"
    "retard", "retard_nj" -> "Retard"
    "justifie" -> "Justifié"
    "exclusion" -> "Exclu"
    else -> statut
}

internal fun presenceColor(statut: String): Color = when (presenceLabel(statut)) {
    "Présent" -> EduColors.green
    "Absent" -> EduColors.red
    "Retard" -> EduColors.amber
    "Exclu" -> EduColors.purple
    else -> EduColors.teal
}
