package com.dortarel.edumanage.ui.screens

// Display label for a role code; unknown codes are shown capitalised
fun roleLabel(role: String): String = when (role) {
    "admin" -> "Administrateur"
    "vice_principal" -> "Directeur adjoint"
    "principal" -> "Directeur"
    "chef_etablissement" -> "Chef d'établissement"
    "promoteur" -> "Promoteur"
    "secretary" -> "Secrétaire"
    "accountant" -> "Comptable"
    "librarian" -> "Bibliothécaire"
    "teacher" -> "Enseignant"
    "coordinator" -> "Coordinateur"
    "student" -> "Élève"
    "parent" -> "Parent"
    else -> role.replaceFirstChar { it.uppercase() }
}
