/*
 * Defines named lists of entity identifiers that set the scope of a synchronization run: the full
 * set, plus narrower subsets used at startup and after grade, attendance, student or payment
 * changes. BULLETINS reuses the same list instance as NOTES.
 */
package com.dortarel.edumanage.data.sync

object SyncEntities {
    /**
     * Every name in the narrower lists below also appears here; only this list includes discipline
     * and the library and timetable entities.
     */
    val ALL = listOf(
        "eleve", "enseignant", "classe", "cours", "salle", "attribution", "inscription",
        "inscription_eleve", "periode", "annees_scolaires", "frais",
        "presence", "notes", "paiements", "discipline",
        "biblio_notice", "biblio_exemplaire", "biblio_pret", "biblio_empr",
        "horaire_creneaux", "horaire",
    )
    // Périmètre de la synchronisation au lancement.
    val STARTUP = listOf(
        "annees_scolaires", "periode", "inscription", "inscription_eleve",
        "eleve", "salle", "attribution", "cours",
    )
    // Après une saisie de notes : les notes + les entités qui composent un bulletin.
    val NOTES = listOf(
        "annees_scolaires", "periode", "inscription", "inscription_eleve",
        "eleve", "salle", "attribution", "cours", "notes",
    )
    // Après une saisie de présences : les présences + les entités nécessaires à la
    // liste, sans tirer notes/paiements.
    val PRESENCES = listOf(
        "annees_scolaires", "inscription", "inscription_eleve",
        "eleve", "salle", "attribution", "presence",
    )
    // Après un appel/CRUD élève : l'élève et ses inscriptions, sans tout rapatrier
    // (notes, paiements…).
    val STUDENTS = listOf(
        "annees_scolaires", "inscription", "inscription_eleve", "eleve",
        "salle", "attribution",
    )
    // Génération des bulletins : même périmètre que NOTES.
    val BULLETINS = NOTES
    // Après une saisie de paiement : paiements + frais + inscriptions/élèves.
    val FINANCE = listOf(
        "annees_scolaires", "frais", "paiements", "inscription", "eleve",
    )
}
