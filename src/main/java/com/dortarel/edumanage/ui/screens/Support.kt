/*
 * Holds the support contact details as compile-time constants, so each value is written once and
 * inlined wherever it is used.
 */
package com.dortarel.edumanage.ui.screens

/**
 * Coordonnées d'assistance. Centralisées ici pour ne les écrire qu'une fois.
 */
internal object Support {
    const val COMPANY = "Acme Soft"
    const val EMAIL = "contact@acmesoft.example"

    /** Affichage lisible du numéro. */
    const val PHONE_DISPLAY = "+1 555 010 0000"

    /** Numéro au format international, sans « + ». */
    const val WHATSAPP = "15550100000"
}
