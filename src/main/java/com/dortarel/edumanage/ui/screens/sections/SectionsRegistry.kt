/*
 * Routes section labels to native Compose screens. SectionsRegistryScreen matches a label against
 * these constants and composes at most one screen, returning true if it drew one and false
 * otherwise, so the caller can fall back to something else. SECTION_PAGES turns a web page path
 * into one of the same labels, so a page path can be looked up first and its label then passed to
 * the registry. Every label in that map has a branch here, so any path found there leads to a
 * screen.
 */
package com.dortarel.edumanage.ui.screens.sections

import androidx.compose.runtime.Composable

/**
 * Labels are matched by exact string equality, including the middle dot and accents, so any change
 * in wording must match the string the caller passes, or the label falls to the else branch.
 */
const val LBL_P_SAISIE = "Primaire · Saisie des notes"

const val LBL_P_TENAFEP = "Primaire · TENAFEP"

const val LBL_M_DOMAINES = "Maternelle · Domaines"

const val LBL_M_PERIODES = "Maternelle · Périodes"

/**
 * Affiche l'écran natif associé au label de section ;
 * renvoie false si aucun écran n'est enregistré pour ce label.
 */
@Composable
fun SectionsRegistryScreen(
    label: String,
    onBack: () -> Unit,
    onOpenModule: (String) -> Unit
): Boolean = when (label) {

    // Each branch composes its screen and then yields true; most screens receive only onBack,
    // while the two hubs, the saisie screen and the appréciations screen also receive
    // onOpenModule.
    LBL_M_BULLETIN -> { MaternelleBulletinScreen(onBack); true }
    LBL_M_STATS -> { MaternelleStatsScreen(onBack); true }
    // Maternelle domains and periods reuse the shared section screens with the key "prescolaire"
    // instead of screens of their own.
    LBL_M_DOMAINES -> { SectionProgrammeScreen("prescolaire", onBack); true }
    LBL_M_PERIODES -> { SectionPeriodesScreen("prescolaire", onBack); true }
    LBL_P_BULLETIN -> { PrimaireBulletinScreen(onBack); true }
    LBL_M_HUB -> { MaternelleHubScreen(onBack, onOpenModule); true }
    LBL_P_STATS -> { PrimaireStatsScreen(onBack); true }
    LBL_P_PALMARES -> { PrimairePalmaresScreen(onBack); true }
    LBL_P_HUB -> { PrimaireHubScreen(onBack, onOpenModule); true }
    LBL_P_NOTES_ELEVE -> { PrimaireNotesEleveScreen(onBack); true }
    // Primaire periods use the same screen as maternelle periods, with the key "primaire".
    LBL_P_PERIODES -> { SectionPeriodesScreen("primaire", onBack); true }
    LBL_P_TENAFEP -> { PrimaireTenafepScreen(onBack); true }
    // The programme label passes "tous" to SectionProgrammeScreen, not "primaire".
    LBL_P_PROGRAMME -> { SectionProgrammeScreen("tous", onBack); true }
    LBL_P_SAISIE -> { PrimaireSaisieScreen(onBack, onOpenModule); true }
    LBL_M_APPRECIATIONS -> { MaternelleAppreciationsScreen(onBack, onOpenModule); true }
    LBL_P_PROCLAMATION -> { PrimaireProclamationScreen(onBack); true }
    LBL_M_SYNTHESE -> { MaternelleSyntheseScreen(onBack); true }
    else -> false
}

/**
 * These constants are declared below the function but can still be used above it, because Kotlin
 * resolves top-level declarations regardless of their order in the file.
 */
const val LBL_M_APPRECIATIONS = "Maternelle · Appréciations"

const val LBL_M_BULLETIN = "Maternelle · Bulletins"

const val LBL_M_HUB = "Maternelle · Hub évaluations"

const val LBL_M_STATS = "Maternelle · Statistiques"

const val LBL_M_SYNTHESE = "Maternelle · Synthèse annuelle"

const val LBL_P_BULLETIN = "Primaire · Bulletins"

const val LBL_P_HUB = "Primaire · Hub évaluations"

const val LBL_P_NOTES_ELEVE = "Primaire · Notes par écolier"

const val LBL_P_PALMARES = "Primaire · Palmarès"

const val LBL_P_PERIODES = "Primaire · Périodes"

const val LBL_P_PROCLAMATION = "Primaire · Proclamation"

const val LBL_P_PROGRAMME = "Primaire · Programme"

const val LBL_P_STATS = "Primaire · Statistiques"

/** Pages web des sections → label de l'écran natif correspondant. */
val SECTION_PAGES = mapOf(

    "primaire/evaluations/index.php" to LBL_P_HUB,

    "primaire/evaluations/interfacegestionperiodes.php" to LBL_P_PERIODES,

    "primaire/evaluations/interfacesaisienotes.php" to LBL_P_SAISIE,

    "primaire/evaluations/interfacenoteseleve.php" to LBL_P_NOTES_ELEVE,

    "primaire/evaluations/interfaceproclamation.php" to LBL_P_PROCLAMATION,

    "primaire/evaluations/interfacepalmares.php" to LBL_P_PALMARES,

    "primaire/evaluations/interfacestatistiques.php" to LBL_P_STATS,

    "primaire/evaluations/interfacebulletin.php" to LBL_P_BULLETIN,

    "primaire/evaluations/interfacetenafep.php" to LBL_P_TENAFEP,

    "primaire/pedagogie/interfacematieresniveau.php" to LBL_P_PROGRAMME,

    "maternelle/evaluations/index.php" to LBL_M_HUB,

    "maternelle/evaluations/interfacegestionperiodes.php" to LBL_M_PERIODES,

    "maternelle/evaluations/interfaceappreciations.php" to LBL_M_APPRECIATIONS,

    "maternelle/evaluations/interfacesynthese.php" to LBL_M_SYNTHESE,

    "maternelle/evaluations/interfacestatistiques.php" to LBL_M_STATS,

    "maternelle/evaluations/interfacebulletin.php" to LBL_M_BULLETIN,

    "maternelle/pedagogie/interfacedomaines.php" to LBL_M_DOMAINES,
)
