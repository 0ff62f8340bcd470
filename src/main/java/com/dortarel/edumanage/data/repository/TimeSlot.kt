package com.dortarel.edumanage.data.repository

// ── Timetable models ──────────────────────────────────────────────────────
data class TimeSlot(
    val jour:          String,
    val jourOrder:     Int,
    val numero:        Int,      // slot number
    val heureDebut:    String,
    val heureFin:      String,
    val nomCours:      String,
    val nomClasse:     String,
    val nomSalle:      String,
    val nomEnseignant: String
)
