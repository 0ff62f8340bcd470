package com.dortarel.edumanage.ui.screens.portals

/**
 * Mapping "page serveur (href du menu)" → intitulé du module mobile qui la couvre.
 */
val PORTAL_PAGES: Map<String, String> = mapOf(
    "portal/evaluations.php" to "Mes évaluations",
    "portal/bulletins.php" to "Mes bulletins",
    "portal/verification_resultats.php" to "Vérification des résultats",
    "portal/horaire.php" to "Mon horaire",
    "portal/examen.php" to "Mon macaron",
    "portal/finances.php" to "Situation financière",
    "portal/factures.php" to "Factures & reçus",
    "portal/reglement.php" to "Règlement & engagement",
    "portal/messages.php" to "Messagerie portail",
    "portal/annonces.php" to "Communiqués",
    "portal/profil.php" to "Profil élève",
    "portal/famille.php" to "Codes famille",
    "portal_personnel/cours.php" to "Mes cours / Salles",
    "portal_personnel/presence.php" to "Ma présence",
    "portal_personnel/salaires.php" to "Ma Comptabilité",
    "portal_personnel/messages.php" to "Messagerie personnel",
    "portal_personnel/horaire.php" to "Mon horaire",
    "portal_personnel/attributions.php" to "Mes attributions",
    "portal_personnel/cahier.php" to "Cahier de cotes",
    "portal_personnel/annonces.php" to "Notifications",
)
