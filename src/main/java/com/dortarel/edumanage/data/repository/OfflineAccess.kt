package com.dortarel.edumanage.data.repository

/**
 * Droits d'accès de l'utilisateur.
 */
data class OfflineAccess(
    val role: String,
    val financeRead: Boolean,
    val financeWrite: Boolean,
    val presenceWrite: Boolean,
    val notesWrite: Boolean,
    val disciplineRead: Boolean,
    val direction: Boolean,
    val secretariat: Boolean,
    val teacher: Boolean,
    val fromServer: Boolean
)
