package com.dortarel.edumanage.data.repository

/** Un cours (code et nom). */
data class Course(
    val codeCours: String,
    val nomCours: String,
)
