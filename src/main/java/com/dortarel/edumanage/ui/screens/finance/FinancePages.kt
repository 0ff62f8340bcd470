/*
 * Links the finance pages of the school site to native screens, in both directions. FINANCE_PAGES
 * is keyed by the page path in lowercase, so an address must be lowercased before it is looked up;
 * most of its values are a "fin:" tag whose suffix is an identifier. FINANCE_WEB_PATHS turns that
 * identifier back into the path with the server's own capitals: "fin:livre_caisse" gives
 * "livre_caisse", then "comptabilite/livreCaises/interfaceLivreCaisse.php", whose lowercase form
 * is a FINANCE_PAGES key. An entry added to one map needs its pair in the other for this round
 * trip to hold.
 */
package com.dortarel.edumanage.ui.screens.finance

/**
 * Registre Finance : chemin de page web liée aux finances (comptabilité,
 * caisses, salaires, etc.), en minuscules → libellé de l'écran natif.
 */
val FINANCE_PAGES: Map<String, String> = buildMap {
    // Frais & encaissements
    put("comptabilite/interfacedashboardcomptabilite.php", "fin:dashboard")
    // The suffix after "fin:" must match a FINANCE_WEB_PATHS key exactly, so "frais" here pairs
    // with "frais" there.
    put("comptabilite/interfacegestionfraisscolaires.php", "fin:frais")
    put("comptabilite/interfacegestionpaiementsfrais.php", "fin:paiements")
    put("comptabilite/interfaceregularisationinscriptions.php", "fin:regularisation")
    // The key is the lowercase of interfaceListeRecusInscription.php; a mixed-case key would never
    // match a lowercased address.
    put("comptabilite/interfacelisterecusinscription.php", "fin:recus_inscription")
    put("comptabilite/interfacereductionsfratrie.php", "fin:fratrie")
    put("comptabilite/interfacelistenominativefinanciere.php", "fin:liste_financiere")
    put("comptabilite/interfacerapportsemail.php", "fin:rapports_email")
    // Comptabilité générale
    put("comptabilite/interfacerecettes.php", "fin:recettes")
    // The tag "factures" does not follow the file name interfacecomptabilite.php, so identifiers
    // cannot be derived from paths.
    put("comptabilite/interfacecomptabilite.php", "fin:factures")
    put("comptabilite/interfacestatistiquesfrais.php", "fin:statistiques")
    put("comptabilite/interfaceelevesenretard.php", "fin:retards")
    put("comptabilite/interfaceprogressionrecouvrement.php", "fin:progression")
    put("comptabilite/interfacehistoriquepaiements.php", "fin:historique")
    // This path is already lowercase, with underscores, so it reads the same in both maps.
    put("comptabilite/admin/situation_financiere_eleve.php", "fin:situation_eleve")
    // Livre de caisse
    put("comptabilite/livrecaises/interfacelivrecaisse.php", "fin:livre_caisse")
    // The folder is "livrecaises" here and "livreCaises" in FINANCE_WEB_PATHS; only lowercasing
    // links the two.
    put("comptabilite/livrecaises/interfaceencaissement.php", "fin:encaissement")
    put("comptabilite/livrecaises/interfacedecaissement.php", "fin:decaissement")
    put("comptabilite/livrecaises/interfacefichecomptable.php", "fin:fiche_comptable")
    put("comptabilite/livrecaises/interfacegestionclotures.php", "fin:clotures")
    put("comptabilite/livrecaises/interfaceetatcaisses.php", "État des caisses")
    // Salaires
    put("comptabilite/salaires/index.php", "fin:sal_dashboard")
    // The server folder is "Salaires" with a capital; the "sal_" prefix keeps these identifiers
    // apart from the fee ones, such as "paiements" next to "sal_paiement".
    put("comptabilite/salaires/interfacegestionsalaires.php", "fin:sal_gestion")
    put("comptabilite/salaires/interfacepaiementsalaires.php", "fin:sal_paiement")
    put("comptabilite/salaires/interfacebulletinspaie.php", "fin:sal_bulletins")
    // Example: "fin:sal_avances" gives "comptabilite/Salaires/interfaceAvancesPrimes.php", whose
    // lowercase is this key.
    put("comptabilite/salaires/interfaceavancesprimes.php", "fin:sal_avances")
    put("comptabilite/salaires/interfacegestionpersonnel.php", "fin:sal_personnel")
    put("comptabilite/salaires/interfaceparametressalaires.php", "fin:sal_parametres")
    // Taux, contrôle et complexe
    put("comptabilite/interfaceconfigtauxchange.php", "fin:taux")
    put("comptabilite/interfacecontrolefraisscolaires.php", "fin:controle")
    put("comptabilite/interfacehubcomptacomplexe.php", "fin:hub_complexe")
    // "bilan_sections" points to interfacebilancomplexe.php, not to a file named after sections.
    put("comptabilite/interfacebilancomplexe.php", "fin:bilan_sections")
    put("comptabilite/interfacecomptabilitesections.php", "fin:compta_sections")
    // This is the only path outside the comptabilite folder.
    put("complexe/bilan_consolide_ecoles.php", "fin:bilan_ecoles")
}

/** Chemin web de chaque page du registre finance, par identifiant. */
val FINANCE_WEB_PATHS: Map<String, String> = mapOf(
    "dashboard" to "comptabilite/interfaceDashboardComptabilite.php",
    "frais" to "comptabilite/interfaceGestionFraisScolaires.php",
    "paiements" to "comptabilite/interfaceGestionPaiementsFrais.php",
    "regularisation" to "comptabilite/interfaceRegularisationInscriptions.php",
    "recus_inscription" to "comptabilite/interfaceListeRecusInscription.php",
    "fratrie" to "comptabilite/interfaceReductionsFratrie.php",
    "liste_financiere" to "comptabilite/interfaceListeNominativeFinanciere.php",
    "rapports_email" to "comptabilite/interfaceRapportsEmail.php",
    "recettes" to "comptabilite/interfaceRecettes.php",
    "factures" to "comptabilite/interfaceComptabilite.php",
    "statistiques" to "comptabilite/interfaceStatistiquesFrais.php",
    "retards" to "comptabilite/interfaceElevesEnRetard.php",
    "progression" to "comptabilite/interfaceProgressionRecouvrement.php",
    "historique" to "comptabilite/interfaceHistoriquePaiements.php",
    "situation_eleve" to "comptabilite/admin/situation_financiere_eleve.php",
    "livre_caisse" to "comptabilite/livreCaises/interfaceLivreCaisse.php",
    "encaissement" to "comptabilite/livreCaises/interfaceEncaissement.php",
    "decaissement" to "comptabilite/livreCaises/interfaceDecaissement.php",
    "fiche_comptable" to "comptabilite/livreCaises/interfaceFicheComptable.php",
    "clotures" to "comptabilite/livreCaises/interfaceGestionClotures.php",
    "sal_dashboard" to "comptabilite/Salaires/index.php",
    "sal_gestion" to "comptabilite/Salaires/interfaceGestionSalaires.php",
    "sal_paiement" to "comptabilite/Salaires/interfacePaiementSalaires.php",
    "sal_bulletins" to "comptabilite/Salaires/interfaceBulletinsPaie.php",
    "sal_avances" to "comptabilite/Salaires/interfaceAvancesPrimes.php",
    "sal_personnel" to "comptabilite/Salaires/interfaceGestionPersonnel.php",
    "sal_parametres" to "comptabilite/Salaires/interfaceParametresSalaires.php",
    "taux" to "comptabilite/interfaceConfigTauxChange.php",
    "controle" to "comptabilite/interfaceControleFraisScolaires.php",
    "hub_complexe" to "comptabilite/interfaceHubComptaComplexe.php",
    "bilan_sections" to "comptabilite/interfaceBilanComplexe.php",
    "compta_sections" to "comptabilite/interfaceComptabiliteSections.php",
    "bilan_ecoles" to "complexe/bilan_consolide_ecoles.php",
)
