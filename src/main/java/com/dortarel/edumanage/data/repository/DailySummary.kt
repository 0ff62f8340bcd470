/*
 * Holds one day's school summary as plain values: enrolment, class and sex counts, attendance
 * tallies, incidents, the day's cash journal and sync health. Only the attendance percentage is
 * derived, from present and absent.
 */
package com.dortarel.edumanage.data.repository

/**
 * Synthèse de la journée :
 *  - comptages ([enrolled] = inscrits, [classes] = classes) ;
 *  - répartition par sexe ([girls]/[boys]) ;
 *  - présences/absences/retards et nombre de classes appelées [classesCalled] ;
 *  - [incidentsToday] = incidents du jour, [incidentsWeek] = nombre
 *    d'incidents de la semaine ;
 *  - trésorerie du jour ([cashToday], null si aucune) ;
 *  - santé de synchronisation ([unsent], [blocked]) + dernière donnée reçue
 *    ([lastDataAt], null si aucune).
 * [attendanceRate] est calculé à la demande (taux de présence du jour).
 */
data class DailySummary(
    val date: String,
    val year: String,
    val enrolled: Int,
    val classes: Int,
    val girls: Int,
    val boys: Int,
    val present: Int,
    val absent: Int,
    val late: Int,
    val classesCalled: Int,
    val incidentsToday: List<Incident>,
    val incidentsWeek: Int,
    val cashToday: CashJournal?,
    val unsent: Long,
    val blocked: Long,
    val lastDataAt: Long?,
) {
    /** Taux de présence du jour en %, ou null s'il n'y a ni présent ni absent. */
    val attendanceRate: Int?
        get() {
            // Late is not added to the total; e.g. 45 present and 5 absent give 50.
            val total = present + absent
            // Integer division truncates: 45*100/50 gives 90, but 2 of 3 gives 66. A zero total
            // returns null instead of dividing by zero.
            return if (total > 0) (present * 100) / total else null
        }
}
