package com.dortarel.edumanage.data.auth

/**
 * Rôles d'école et leurs règles d'accès partagées.
 */
object SchoolRoles {

    /**
     * Rôles qui voient le bandeau « Licence entreprise » et peuvent activer/
     * renouveler la licence.
     */
    val LICENSE_ADMIN = setOf("admin", "promoteur", "chef_etablissement", "principal", "vice_principal")

    /**
     * Case-insensitive, so "Admin" matches; a null role yields false.
     */
    fun seesLicense(role: String?): Boolean = role?.lowercase() in LICENSE_ADMIN

    /**
     * Rôles qui attendent la validation d'un nouvel appareil avant tout accès :
     * tous sauf élève, parent, professeur et bibliothécaire.
     *
     * Un rôle absent ou vide est traité par précaution comme nécessitant la
     * validation — l'inverse de `seesLicense`, qui renvoie `false` dans ce cas.
     */
    fun needsDeviceApproval(role: String?): Boolean {
        val r = role?.lowercase().orEmpty()
        if (r.isBlank()) return true
        // Any role outside this list, unknown ones included, needs approval; matching ignores
        // case.
        return r !in setOf("student", "parent", "teacher", "librarian")
    }
}
