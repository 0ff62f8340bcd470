package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/** Cours de l'enseignant pour la fiche de centralisation. */
@Serializable
data class CzCoursesResponse(
    val cours: List<CzCourse> = emptyList(),
)
