package com.dortarel.edumanage.ui.screens.discipline

import androidx.compose.ui.graphics.Color
import com.dortarel.edumanage.ui.theme.EduColors

// ── Statuts convocation ───────────────────────────────────────────────────────

private val CONVOCATION_STATUTS = listOf(
    "envoyee"    to "Envoyée",
    "recue"      to "Reçue",
    "honoree"    to "Honorée",
    "sans_suite" to "Sans suite"
)

/**
 * Keys are gravity levels 1 to 4, matching the keys of GRAVITE_LABELS. A level added to one map
 * must be added to the other, or looking it up here returns null.
 */
private val TYPES_PAR_NIVEAU = mapOf(
    1 to listOf("Bavardage en classe", "Retard répété", "Tenue vestimentaire incorrecte", "Non-respect du matériel", "Oubli de matériel scolaire"),
    2 to listOf("Insolence envers un enseignant", "Utilisation du téléphone", "Triche lors d'un examen", "Absence injustifiée répétée", "Perturbation de cours"),
    3 to listOf("Bagarre", "Vol", "Vandalisme", "Intimidation / Harcèlement", "Insubordination grave"),
    4 to listOf("Violence physique grave", "Possession de drogue", "Possession d'arme", "Menace grave", "Agression sexuelle")
)

/**
 * A list of pairs rather than a map, so levels keep this order, lightest to most severe.
 */
private val GRAVITE_LABELS = listOf(
    1 to "Légère", 2 to "Moyenne", 3 to "Grave", 4 to "Très grave"
)

/**
 * First of each pair is the stored code, second the displayed label.
 */
private val PRESENCE_STATUTS = listOf(
    "present"   to "Présent",
    "absent_nj" to "Absent",
    "retard_nj" to "Retard",
    "exclusion" to "Exclu"
)

// ── Helpers ───────────────────────────────────────────────────────────────────

private fun convocationColor(code: String): Color = when (code) {
    "envoyee"    -> EduColors.primary
    "recue"      -> EduColors.amber
    "honoree"    -> EduColors.green
    "sans_suite" -> EduColors.textMuted
    else         -> EduColors.primary
}
