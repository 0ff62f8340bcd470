/*
 * Collects the fixed French screen titles for the portal screens as compile-time constants, so
 * they can be used anywhere a constant expression is required.
 */
package com.dortarel.edumanage.ui.screens.portals

/** Libellés d'écran des portails. */
object PortalLabels {
    const val MESSAGES = "Messagerie portail"
    const val STAFF_MESSAGES = "Messagerie personnel"
    const val STAFF_COURSES = "Mes cours / Salles"
    const val STAFF_PRESENCE = "Ma présence"
    const val STAFF_SALARIES = "Ma Comptabilité"
    const val PROFILE = "Profil élève"
    const val VERIFICATION = "Vérification des résultats"
}
